/*
 * Timer callback that calls GcmRegistrar.registerGcm again. registerGcm schedules it three seconds
 * out while gcmReady is still false.
 */
package velverix.ruleengine.pushmanager;

import java.util.TimerTask;

class DelayedRegistrationTask extends TimerTask {
    final GcmRegistrar registrar;
    DelayedRegistrationTask(GcmRegistrar reg){
        registrar = reg;
    }

    public void run() {
        registrar.registerGcm();
        return;
    }
}
