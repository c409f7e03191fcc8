// Stand-in for the controller's device API: data channel N is the file jvioN.bin in the
// working directory, shared with the PC side, as little-endian 32-bit words.
package mlab;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

/**
 * Read polls the channel's file every 5 ms until it holds the requested blocks, skipping words
 * equal to the last ones unless current is set; Write overwrites the file, while WriteEx only
 * queues words that Invalidate then writes.
 */
public class JVIO
{
  private final Path file;
  private final int blockWords;
  private final ByteArrayOutputStream queue = new ByteArrayOutputStream();
  // The words this channel last read or wrote.
  private int[] last;
  // Whether the file holds this run's words yet.
  private boolean started;

  public JVIO(int channel, int blockWords, int blocks, int a, int b, int c)
  {
    file = Path.of("jvio" + channel + ".bin");
    this.blockWords = blockWords;
  }

  public short Read(int[] buf, int blocks, int timeoutMs, boolean current)
  {
    int n = blocks * blockWords;
    long end = System.currentTimeMillis() + timeoutMs;
    while(true) {
      int[] words = Simple.xchgGet(file.toString());
      if(words.length >= n) {
        words = Arrays.copyOf(words, n);
        if(current || !Arrays.equals(words, last)) {
          System.arraycopy(words, 0, buf, 0, n);
          last = words;
          return (short) blocks;
        }
      }
      if(timeoutMs >= 0 && System.currentTimeMillis() >= end)
        return 0;
      Simple.Sleep(5);
    }
  }

  public short Write(int[] buf, int blocks, int timeoutMs)
  {
    last = Arrays.copyOf(buf, blocks * blockWords);
    save(bytes(last, 0, last.length), StandardOpenOption.TRUNCATE_EXISTING);
    return (short) blocks;
  }

  public int WriteEx(int[] buf, int offset, int words, int timeoutMs)
  {
    queue.writeBytes(bytes(buf, offset, words));
    return words;
  }

  public void Invalidate()
  {
    save(queue.toByteArray(), started ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING);
    queue.reset();
  }

  public void Close()
  {
  }

  private void save(byte[] data, StandardOpenOption mode)
  {
    try {
      Files.write(file, data, StandardOpenOption.CREATE, StandardOpenOption.WRITE, mode);
      started = true;
    } catch(IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  static byte[] bytes(int[] buf, int offset, int words)
  {
    ByteBuffer out = ByteBuffer.allocate(4 * words).order(ByteOrder.LITTLE_ENDIAN);
    out.asIntBuffer().put(buf, offset, words);
    return out.array();
  }
}
