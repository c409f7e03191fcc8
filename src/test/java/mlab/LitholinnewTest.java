/*
 * Runs the program mlab.Litholinnew as a separate JVM in a fresh temporary folder and acts as the
 * PC side by writing and polling its jvioN.bin and algoritmparams.bin files. start must come
 * first: it writes the parameter and step files before launching the process. Tests then send the
 * pattern through jvio5.bin and wait for the single word 60 in jvio1.bin. They check the rows in
 * jvio2.bin and the four words in jvio3.bin, then use end to write 100 to jvio0.bin and expect a
 * clean exit.
 */
package mlab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Each test runs the program in a fresh folder and plays the PC side through its files.
public class LitholinnewTest
{
  /**
   * Fifteen words ending in a space, so each test appends the sixteenth word as its own value.
   */
  static final String PARAMS = "0 0 0 0 4 3 0 1 1 400 800 100 0 0 2 ";
  static final String STEPS = "1 1 1 1 1 1 1 0";
  static final String PATTERN = "0 5 0 5 5 0 5 0 1 2 3 4 0";

  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  Process program;

  @After public void kill()
  {
    // Runs after every test, passed or failed, so a child JVM never outlives its test and keeps
    // polling the folder.
    program.destroyForcibly();
  }

  void start(String params, String steps) throws Exception
  {
    write("algoritmparams.bin", params);
    write("jvio4.bin", steps);
    // The child uses the same Java installation and target/classes, and its working directory is
    // the temporary folder. Its relative jvioN.bin paths therefore resolve to the files this test
    // writes.
    program = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", new File("target/classes").getAbsolutePath(), "mlab.Litholinnew")
        .directory(tmp.getRoot()).inheritIO().start();
  }

  void write(String name, String words) throws Exception
  {
    // Words must be separated by exactly one space; a double space yields an empty token that
    // parseInt rejects.
    int[] w = Arrays.stream(words.split(" ")).mapToInt(Integer::parseInt).toArray();
    Path part = tmp.getRoot().toPath().resolve(name + ".part");
    // Writing to a .part file and then moving it atomically means the polling program never reads
    // a partly written file.
    Files.write(part, JVIO.bytes(w, 0, w.length));
    Files.move(part, part.resolveSibling(name), StandardCopyOption.ATOMIC_MOVE);
  }

  int[] words(String name) throws Exception
  {
    // A file that does not exist yet reads as no words, so await can poll before the program
    // creates it.
    return Simple.xchgGet(new File(tmp.getRoot(), name).getPath());
  }

  void await(String name, Predicate<int[]> ready) throws Exception
  {
    // Checks before each 10 ms sleep and fails the test once 30 s have passed without the
    // predicate holding.
    for(long end = System.currentTimeMillis() + 30000; !ready.test(words(name)); Thread.sleep(10))
      assertTrue(name + " never became ready", System.currentTimeMillis() < end);
  }

  void awaitDone() throws Exception
  {
    await("jvio1.bin", w -> w.length == 1 && w[0] == 60);
  }

  // jvio2.bin as lines of the given width, from line `first` on, every `step`-th, joined with " / "
  String lines(int width, int first, int step) throws Exception
  {
    int[] w = words("jvio2.bin");
    StringJoiner lines = new StringJoiner(" / ");
    // copyOfRange pads a short last row with zeros. For example, backward(4) over 32 words starts
    // rows at 4, 12, 20 and 28, which gives four rows.
    for(int i = first * width; i < w.length; i += step * width)
      lines.add(IntStream.of(Arrays.copyOfRange(w, i, i + width)).mapToObj(String::valueOf).collect(Collectors.joining(" ")));
    return lines.toString();
  }

  // the backward lines: every second line, from the second on
  String backward(int width) throws Exception
  {
    return lines(width, 1, 2);
  }

  void end() throws Exception
  {
    write("jvio0.bin", "100");
    // Allows 10 s for the exit and requires exit code 0.
    assertTrue(program.waitFor(10, TimeUnit.SECONDS));
    assertEquals(0, program.exitValue());
  }

  @Test public void drawsAndScansPattern() throws Exception
  {
    start(PARAMS + "1000", STEPS);
    write("jvio5.bin", PATTERN);
    awaitDone();
    assertEquals("0 0 0 0 0 / 0 -10 0 -10 0 / 0 0 0 0 0 / 0 0 -10 0 0 / 0 0 0 0 0 / 0 -8 -6 -4 0", lines(5, 0, 1));
    // 400 and 800 match the tenth and eleventh parameter words, 2 matches the fifteenth, and 1000
    // matches the appended sixteenth.
    assertArrayEquals(new int[] {400, 800, 2, 1000}, words("jvio3.bin"));
    // Sent after the scan has finished, 1 must leave the program running, unlike 100 in end.
    write("jvio0.bin", "1");
    Thread.sleep(1500);
    assertTrue("1 must not end the program", program.isAlive());
    end();
  }

  @Test public void stopsOnRequest() throws Exception
  {
    start(PARAMS + "300000", STEPS);
    write("jvio5.bin", PATTERN);
    // Sends the stop request only once the first row's five words have arrived. The later check
    // then shows that fewer than the full scan's 30 words were written.
    await("jvio2.bin", w -> w.length >= 5);
    write("jvio0.bin", "1");
    awaitDone();
    assertTrue(words("jvio2.bin").length < 30);
    end();
  }

  @Test public void scansWithSwappedAxes() throws Exception
  {
    start("0 0 0 0 4 3 1 1 1 400 800 100 0 0 1 1000", STEPS);
    write("jvio5.bin", "1 0 2 0 3 0 4 0 5 0 0 6 0");
    awaitDone();
    assertEquals(32, words("jvio2.bin").length);
    assertEquals("0 -2 0 0 / 0 0 -3 0 / 0 -5 0 0 / 0 -6 0 0", backward(4));
    end();
  }

  @Test public void takesParametersChangedDuringScan() throws Exception
  {
    start("0 0 0 0 2 2 0 1 1 400 800 100 0 0 1 1000", "1 1 1 1 0");
    // Waits for the program's own four words in jvio3.bin and replaces the third with -4 before
    // sending the pattern, so the scan runs with the changed value.
    await("jvio3.bin", w -> w.length == 4);
    write("jvio3.bin", "400 800 -4 1000");
    write("jvio5.bin", "12 8 4 20 0");
    awaitDone();
    assertEquals("0 -2 0 / 0 -5 0", backward(3));
    end();
  }

  @Test public void endsOnScanTimeout() throws Exception
  {
    start(PARAMS + "30000000", STEPS);
    write("jvio5.bin", PATTERN);
    awaitDone();
    // Expected first row when the scan does not complete within the time given by the sixteenth
    // word.
    assertEquals("65536 65536 65536 65536 0", lines(5, 0, 1));
    end();
  }
}
