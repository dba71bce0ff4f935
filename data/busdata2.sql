-- Route data (R.raw.busdata2). r: one row a route; f,t / f2,t2 are the stops (n._id) at the ends
-- of direction 1 / 2; n is the half fare (0: derived from a), a the adult fare, tm minutes, ln km.
-- s: the stops of each route direction (b) in order (s), with the fare from that stop on.
CREATE TABLE r(_id INTEGER PRIMARY KEY, d INTEGER, r TEXT, f INTEGER, t INTEGER, f2 INTEGER, t2 INTEGER, n REAL, a REAL, tm INTEGER, ln INTEGER);
CREATE TABLE s(_id INTEGER PRIMARY KEY, r INTEGER, b INTEGER, s INTEGER, n INTEGER, nc REAL, ac REAL);

-- two-way
INSERT INTO r VALUES(1, 0, '1', 1, 7, 8, 2, 0, 6.4, 25, 6);
-- one-way
INSERT INTO r VALUES(2, 0, '2', 9, 13, 9, 13, 2.1, 4.2, 15, 4);
-- circular: direction 1 goes round from Central Market back to it
INSERT INTO r VALUES(3, 1, '3', 4, 14, 4, 4, 0, 3.5, 30, 8);
-- night route
INSERT INTO r VALUES(4, 0, 'N1', 1, 11, 12, 2, 6.4, 12.8, 35, 10);
-- route 12 with the prefix letter E (express)
INSERT INTO r VALUES(5, 1, '12  E', 5, 11, 12, 6, 0, 9.8, 20, 7);

INSERT INTO s VALUES(1, 1, 1, 1, 1, 0, 6.4);
INSERT INTO s VALUES(2, 1, 1, 2, 3, 0, 6.4);
INSERT INTO s VALUES(3, 1, 1, 3, 5, 0, 4.0);
INSERT INTO s VALUES(4, 1, 1, 4, 7, 0, 0);
INSERT INTO s VALUES(5, 1, 2, 1, 8, 0, 6.4);
INSERT INTO s VALUES(6, 1, 2, 2, 6, 0, 6.4);
INSERT INTO s VALUES(7, 1, 2, 3, 4, 0, 4.0);
INSERT INTO s VALUES(8, 1, 2, 4, 2, 0, 0);

INSERT INTO s VALUES(9, 2, 1, 1, 9, 2.1, 4.2);
INSERT INTO s VALUES(10, 2, 1, 2, 11, 1.6, 3.1);
INSERT INTO s VALUES(11, 2, 1, 3, 13, 0, 0);

INSERT INTO s VALUES(12, 3, 1, 1, 4, 0, 3.5);
INSERT INTO s VALUES(13, 3, 1, 2, 10, 0, 3.5);
INSERT INTO s VALUES(14, 3, 1, 3, 15, 0, 3.5);
INSERT INTO s VALUES(15, 3, 1, 4, 14, 0, 2.5);
INSERT INTO s VALUES(16, 3, 1, 5, 6, 0, 2.5);
INSERT INTO s VALUES(17, 3, 1, 6, 4, 0, 0);

INSERT INTO s VALUES(18, 4, 1, 1, 1, 6.4, 12.8);
INSERT INTO s VALUES(19, 4, 1, 2, 3, 6.4, 12.8);
INSERT INTO s VALUES(20, 4, 1, 3, 9, 4.3, 8.5);
INSERT INTO s VALUES(21, 4, 1, 4, 11, 0, 0);
INSERT INTO s VALUES(22, 4, 2, 1, 12, 6.4, 12.8);
INSERT INTO s VALUES(23, 4, 2, 2, 10, 4.3, 8.5);
INSERT INTO s VALUES(24, 4, 2, 3, 4, 4.3, 8.5);
INSERT INTO s VALUES(25, 4, 2, 4, 2, 0, 0);

INSERT INTO s VALUES(26, 5, 1, 1, 5, 0, 9.8);
INSERT INTO s VALUES(27, 5, 1, 2, 7, 0, 9.8);
INSERT INTO s VALUES(28, 5, 1, 3, 11, 0, 0);
INSERT INTO s VALUES(29, 5, 2, 1, 12, 0, 9.8);
INSERT INTO s VALUES(30, 5, 2, 2, 8, 0, 9.8);
INSERT INTO s VALUES(31, 5, 2, 3, 6, 0, 0);
