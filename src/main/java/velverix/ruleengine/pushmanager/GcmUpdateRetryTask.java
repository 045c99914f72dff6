/*
 * Timer callback that fires 30 seconds after a failed server update. It reruns registerGcm, which
 * requests a new token unless one is already saved for this app version.
 */
package velverix.ruleengine.pushmanager;

import java.util.TimerTask;

class GcmUpdateRetryTask extends TimerTask{
    final GcmUpdateTask task;

    GcmUpdateRetryTask(GcmUpdateTask tsk){
        task = tsk;
    }

    public void run() {
        task.registrar.registerGcm();
        return;
    }
}
