/*
 * Timer callback scheduled five minutes after a failed token request. It builds a new
 * GcmRegistrationTask, since an AsyncTask instance cannot be executed a second time.
 */
package velverix.ruleengine.pushmanager;

import java.util.TimerTask;

class RegistrationRetryTask extends TimerTask{
    final GcmRegistrationTask task;

    RegistrationRetryTask( GcmRegistrationTask tsk){
        task = tsk;
    }

    public void run() {
        GcmRegistrationTask t = new GcmRegistrationTask(task.registrar);
        t.execute();
        return;
    }
}
