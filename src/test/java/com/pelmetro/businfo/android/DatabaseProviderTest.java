/*
 * Queries the app's DatabaseProvider through the content resolver, as the screens do, and compares
 * the rows flattened to text. setUp installs the signing certificate first, because the built data
 * is keyed to it. Each test then asks for one action path, such as r/i/1, with an optional
 * projection and selection.
 */
package com.pelmetro.businfo.android;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The queries the screens make, through the app's provider, on the built (encrypted) data. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseProviderTest {
	private Context context;

	@Before
	public void setUp() throws Exception {
		Start.installSignature();
		context = RuntimeEnvironment.getApplication();
	}

	private String rows(String action, String[] projection, String selection) {
		// Columns are joined with '|' and each row ends with '\n'. A null column prints as "null",
		// and an empty cursor gives an empty string.
		Cursor c = context.getContentResolver().query(DatabaseProvider.Contract.getUri(action), projection, selection, null, null);
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			for (int i = 0; i < c.getColumnCount(); i++)
				sb.append(i == 0 ? "" : "|").append(c.getString(i));
			sb.append('\n');
		}
		c.close();
		return sb.toString();
	}

	@Test
	public void routeInfoHasTheEndsNames() {
		assertEquals("0|1|Ferry Pier|Clock Tower|0|6.4|25|6|Clock Tower|Ferry Pier\n", rows("r/i/1", null, null));
	}

	@Test
	public void routesByNumberAndTheirStopsInOrder() {
		assertEquals("1|0|1\n5|1|12  E\n", rows("r/r/1", null, null));
		assertEquals("Ferry Pier\nCentral Market\nOld Town Square\nClock Tower\n", rows("s/rb/1|1", new String[] { "n.n" }, null));
	}

	@Test
	public void anAreasStopsAndAStopsRoutes() {
		// The selection carries its own GROUP BY, so each name and road pair of area 2 appears
		// once.
		assertEquals("Central Market|Market Street\nCentral Market|Queen's Road\n",
				rows("g/n", new String[] { "n", "r" }, "a=2 GROUP BY n,r"));
		// stop group 2 (Central Market): each route and direction through it
		assertEquals("1|1\n1|2\n4|1\n4|2\n3|1\n", rows("r/s/2", new String[] { "DISTINCT r._id", "s.b" }, "n1.s=?"));
	}

	@Test
	public void namesComeFromTheChosenLanguage() {
		String[] expected = { null, "Ferry Pier", "渡輪碼頭", "渡轮码头" };
		// The language number 1 to 3 indexes expected directly, so element 0 is never read.
		// db/close is queried after each change, so the next query reads names in the newly chosen
		// language.
		for (int lang = 1; lang <= 3; lang++) {
			context.getSharedPreferences("BusInfoNG", 0).edit().putString("language", "" + lang).commit();
			context.getContentResolver().query(DatabaseProvider.Contract.getUri("db/close"), null, null, null, null);
			assertEquals(expected[lang] + "\n", rows("n/i/1", new String[] { "n" }, null));
		}
	}
}
