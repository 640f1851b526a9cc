/*
 * Action that calls activateUZone on the FindMe singleton when executed; onEnter does nothing.
 */
package unnamed;

import findMe.FindMe;

public final class UZoneActivator implements unnamed.Action
{
        public void onEnter()
        {
        }
       
        public void execute()
        {
        	FindMe.getInstance().activateUZone();
        }
}
