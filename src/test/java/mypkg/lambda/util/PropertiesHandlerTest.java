/*
 * Checks PropertiesHandler. getProperties combines a bundled resource with a user file, and the
 * user file's entries win. createFile fails when the bundled resource is missing.
 */
package mypkg.lambda.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The user file over the bundled properties, and a missing resource.
 */
public class PropertiesHandlerTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void userFileInPlatformEncodingOverridesBundled() throws IOException {
    File user = tmp.newFile("user.properties");
    // The file is written in the platform default encoding, so the non-ASCII value checks that the
    // user file is read in that same encoding.
    Writer w = new OutputStreamWriter(new FileOutputStream(user), System.getProperty("file.encoding"));
    w.write("lambdacalc.maxsteps = 5\nname = \u3042\n");
    w.close();
    Properties p = new PropertiesHandler().getProperties("/lambda.properties", user.getPath());
    assertEquals("5", p.getProperty("lambdacalc.maxsteps"));
    assertEquals("\u3042", p.getProperty("name"));
    // Keys the user file lacks still come from the bundled /lambda.properties.
    assertEquals(";", p.getProperty("lambdacalc.endofexp"));
    // A missing resource with no user file gives empty properties rather than an error.
    assertEquals(0, new PropertiesHandler().getProperties("/none.properties", null).size());
  }

  @Test
  public void templateNeedsTheBundledResource() throws IOException {
    try {
      // The FileNotFoundException message names the missing resource.
      new PropertiesHandler().createFile("/none.properties", tmp.getRoot() + "/t", null);
      fail();
    } catch (FileNotFoundException e) {
      assertEquals("resource: /none.properties", e.getMessage());
    }
  }
}
