/*
 * Plays CharacterViewers in order, passing itself to each viewer's start. start restarts from the
 * first viewer, next starts the following one, and reset stops the active viewer and empties the
 * queue.
 */
import java.util.ArrayList;
import java.util.List;

public class CharacterPlayer {
  private List<CharacterViewer> queue;
  private int active = -1;

  public CharacterPlayer()
  {
    queue = new ArrayList<CharacterViewer>();
  }

  void start()
  {
    active = -1;
    next();
  }
  void next()
  {
    active++;
    if (active>=queue.size()) return;
    queue.get(active).start(this);
  }
  void reset()
  {
    if (active>=0 && active<queue.size()) queue.get(active).stop();
    queue.clear();
    active = -1;
  }
  void add(CharacterViewer viewer)
  {
    queue.add(viewer);
  }
}
