package de.ixsatro.slf;

import android.database.Cursor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Base of the tests: SLApp's static caches are cleared, since Robolectric keeps them between tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  protected SLApp app;

  @Before
  public void resetStatics() throws Exception {
    // Each test starts with these fields at their unset values, whatever an earlier test left.
    setStatic(SLApp.class, "sPrefs", null);
    setStatic(SLApp.class, "sImm", null);
    setStatic(SLApp.class, "sDisplayDensity", -1f);
    app = (SLApp) RuntimeEnvironment.getApplication();
  }

  /**
   * Reflection reaches the private fields. The instance is null because they are static.
   */
  static void setStatic(Class<?> c, String name, Object value) throws Exception {
    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    f.set(null, value);
  }

  /** The first column of every row the query returns, as strings. */
  List<String> column(String sql, String... args) {
    List<String> values = new ArrayList<String>();
    // A query without arguments passes null rather than an empty array.
    Cursor c = SLApp.getInstance().doQuery(sql, args.length == 0 ? null : args);
    try {
      while (c.moveToNext()) {
        values.add(c.getString(0));
      }
    } finally {
      c.close();
    }
    return values;
  }
}
