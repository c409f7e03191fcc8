// Stand-in for the controller's device API: the X/Y/Z scanner over a simulated sample. A move
// whose z is not 0 leaves z as the mark at that x,y, and a reading takes the mark there.
package mlab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Dxchg
{
  // The sample keeps its marks for the whole run.
  private static final Map<List<Integer>, Integer> marks = new HashMap<>();
  private static final List<Runnable> program = new ArrayList<>();
  private static final List<Integer> readings = new ArrayList<>();
  private static long holdsUs;
  private static int startX, startY, x, y;

  public Dxchg()
  {
    program.clear();
    holdsUs = 0;
  }

  // (output port, cos port, start value) for X, Y and Z in turn
  public void SetScanPorts(int[] p)
  {
    startX = p[2];
    startY = p[5];
  }

  public static void Goto(int gx, int gy, int gz)
  {
    program.add(() -> {
      x = gx;
      y = gy;
      if(gz != 0)
        marks.put(List.of(gx, gy), gz);
    });
  }

  public static void Wait(int us)
  {
    holdsUs += us;
  }

  public static void GetI(int port)
  {
    program.add(() -> readings.add(marks.getOrDefault(List.of(x, y), 0)));
  }

  public static void ExecuteScan()
  {
    x = startX;
    y = startY;
    readings.clear();
    program.forEach(Runnable::run);
  }

  // 1 once the program's holds have passed, 0 at once when they would outlast the timeout.
  public static int WaitScanComplete(int timeoutMs)
  {
    if(holdsUs > timeoutMs * 1000L)
      return 0;
    Simple.Sleep((int) (holdsUs / 1000));
    return 1;
  }

  public static int[] GetResults()
  {
    return readings.stream().mapToInt(Integer::intValue).toArray();
  }
}
