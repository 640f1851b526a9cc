/*
 * Contract for actions: onEnter is an entry hook, and execute performs the work.
 */
package unnamed;

public interface Action {
  public void onEnter();
  public void execute();
}
