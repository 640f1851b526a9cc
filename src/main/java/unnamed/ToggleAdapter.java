/*
 * An Action that disables its sync task in onEnter and enables it again in execute.
 */
package unnamed;

public final class ToggleAdapter implements Action {

    private SyncTask target;

    public ToggleAdapter(SyncTask task) {
        this.target = task;
    }

    public final void onEnter() {
        this.target.setEnabled(false);
    }

    public final void execute() {
        this.target.setEnabled(true);
    }
}
