-- Names (R.raw.busstr2_e / _t / _s, one file a language, the same ids in each). b: big areas,
-- a: areas, n: stops with road (r), area (a), latitude (t), longitude (g) and stop group (s).
CREATE TABLE b(_id INTEGER PRIMARY KEY, n TEXT);
CREATE TABLE a(_id INTEGER PRIMARY KEY, n TEXT, b INTEGER);
CREATE TABLE n(_id INTEGER PRIMARY KEY, n TEXT, r TEXT, a INTEGER, t REAL, g REAL, s INTEGER);
