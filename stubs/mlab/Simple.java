// Stand-in for the controller's device API: BRAM cells kept in memory, exchange files read
// from the working directory as little-endian 32-bit words.
package mlab;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Simple
{
  private static final List<String> names = new ArrayList<>();
  private static final Map<Integer, Integer> cells = new HashMap<>();

  public static int bramID(String name)
  {
    if(!names.contains(name))
      names.add(name);
    return names.indexOf(name);
  }

  public static int bramRead(int id)
  {
    return cells.getOrDefault(id, 0);
  }

  public static void bramWrite(int id, int value)
  {
    cells.put(id, value);
  }

  // The words of the named file; none while it does not exist.
  public static int[] xchgGet(String name)
  {
    try {
      IntBuffer in = ByteBuffer.wrap(Files.readAllBytes(Path.of(name))).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
      int[] words = new int[in.remaining()];
      in.get(words);
      return words;
    } catch(NoSuchFileException e) {
      return new int[0];
    } catch(IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public static void Sleep(int ms)
  {
    try {
      Thread.sleep(ms);
    } catch(InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
