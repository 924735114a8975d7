/*
 * Runs background work on one shared ten-thread scheduled pool, and tracks running tasks in a map
 * so that certain network task types never run twice at once. Both executeTask overloads check
 * mayMultipleInstancesExecuteSimultaneously and isNetworkTaskActive under the map's lock, record
 * the task under its class name, and replace the pool if it has terminated. The task is then
 * wrapped so that its entry is removed when it ends. removeAllTasks can shut the pool down and
 * empty the map, and the next submission builds a fresh pool. Deferred action handlers are read
 * from shared State and run to completion on the same pool.
 */
package com.nortafen.m2m.internal.util;

import android.content.Context;

import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.actions.ActionHandler;
import com.nortafen.m2m.internal.actions.ActionHandlerContext;
import com.nortafen.m2m.internal.actions.ActionHandlerFactoryException;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.network.AdvertiserDecisionNetTask;
import com.nortafen.m2m.internal.network.CheckInNetTask;
import com.nortafen.m2m.internal.network.DeviceInitNetTask;
import com.nortafen.m2m.internal.network.GetCheckInLocationNetTask;
import com.nortafen.m2m.internal.network.GetLocationsNetTask;
import com.nortafen.m2m.internal.network.IBeaconNotifyNetTask;
import com.nortafen.m2m.internal.network.IBeaconNotifyWildNetTask;
import com.nortafen.m2m.internal.network.LocationNotifyExitNetTask;
import com.nortafen.m2m.internal.network.LocationNotifyNetTask;
import com.nortafen.m2m.internal.network.OkNetworkTask;
import com.nortafen.m2m.internal.network.PublisherInitNetTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExecutorUtil {
    private static String TAG = "inmarket." + ExecutorUtil.class.getSimpleName();
    /**
     * Shared by every method and swapped for a new ten-thread pool when found terminated, or shut
     * down in executeActionHandlersSynchronous, so code must read the field afresh instead of
     * keeping a reference.
     */
    private static ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(10);
    /**
     * Keys are canonical class names, so there is at most one entry per class, holding the last
     * submitted instance; every access is inside synchronized (activeNetworkTasks), including from
     * pool threads and rejection handlers.
     */
    private static final Map<String, Runnable> activeNetworkTasks = new HashMap<>();

    /**
     * False for the ten listed network task types and their subclasses, true for all others; false
     * means a new instance is skipped while one of that type is active.
     */
    public static boolean mayMultipleInstancesExecuteSimultaneously(Runnable command) {
        return (!(command instanceof AdvertiserDecisionNetTask) &&
                !(command instanceof GetLocationsNetTask) &&
                !(command instanceof IBeaconNotifyWildNetTask) &&
                !(command instanceof IBeaconNotifyNetTask) &&
                !(command instanceof LocationNotifyExitNetTask) &&
                !(command instanceof LocationNotifyNetTask) &&
                !(command instanceof PublisherInitNetTask) &&
                !(command instanceof CheckInNetTask) &&
                !(command instanceof GetCheckInLocationNetTask) &&
                !(command instanceof DeviceInitNetTask));
    }

    /**
     * Lock order is the class monitor, then the map; isNetworkTaskActive takes both again
     * reentrantly. Unlike the delayed overload, every task is recorded in the map here, not only
     * the single-instance types.
     */
    public static synchronized void executeTask(final Runnable command) {
        final String commandName = command.getClass().getCanonicalName();
        synchronized (activeNetworkTasks) {
            if(!mayMultipleInstancesExecuteSimultaneously(command)) {
                Log.i(TAG, " inside mayMultipleInstancesExecuteSimultaneously");
                if (isNetworkTaskActive(command.getClass())) {
                    Log.i(TAG, " inside isNetworkTaskActive");
                    return;
                }
            }

            // Overwrites any entry of the same class, so for types allowed to run together only
            // the newest instance is tracked, and whichever finishes first removes the shared
            // entry.
            activeNetworkTasks.put(commandName, command);

            if(executor.isTerminating()) {
                activeNetworkTasks.remove(commandName);
            } else if(executor.isTerminated()) {
                executor = new ScheduledThreadPoolExecutor(10);
            }
            // A scheduled pool queues without bound, so rejection comes from shutdown; the handler
            // runs on the submitting thread, which already holds the map lock, so re-entering it
            // is allowed. It replaces any handler set by an earlier call.
            executor.setRejectedExecutionHandler(new RejectedExecutionHandler() {
                @Override
                public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                    Log.NETWORK.d(TAG, r.toString() + " is rejected");
                    synchronized (activeNetworkTasks) {
                        activeNetworkTasks.remove(commandName);
                    }
                }
            });
            // The finally frees the type's entry whether run returns or throws, which lets the
            // next request of that type through.
            executor.execute(() -> {
                try {
                    command.run();
                } catch (Exception e) {
                    Log.e(TAG, "Exception", e);
                    throw new RuntimeException(e);
                } finally {
                    synchronized (activeNetworkTasks) {
                        activeNetworkTasks.remove(commandName);
                    }
                }
            });
        }
    }

    /**
     * Counts map entries, that is, recorded tasks rather than pool threads, and logs each name
     * with its instance.
     */
    public static synchronized int getAllActiveTasks(){
        int  count=0;
        synchronized (activeNetworkTasks)
        {
            count=activeNetworkTasks.size();
            for (Map.Entry<String, Runnable> e : activeNetworkTasks.entrySet()) {
                String key = e.getKey();
                Runnable runnable = e.getValue();
                Log.i(TAG," task "+key+ " = "+runnable);
            }
        }
        return count;
    }



    /**
     * Acts only when more than ten tasks are queued: with 11 queued it interrupts running tasks,
     * drops the queue, waits up to ten seconds and empties the map; with 10 it only logs. An
     * interrupted wait is printed and the map is still cleared.
     */
    public static synchronized void removeAllTasks(){
            int waitingInqueue=executor.getQueue().size();
            int activeCount=executor.getActiveCount();
            Log.i(TAG,"Remove all Tasks:"+
                    "active " +activeCount+ " queued "+waitingInqueue +" not completed= "+(waitingInqueue+activeCount));
            if(waitingInqueue>10) {
                executor.shutdownNow();
                try {
                    executor.awaitTermination(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                synchronized (activeNetworkTasks) {
                    activeNetworkTasks.clear();
                }
            }
    }

    /**
     * An entry that is an OkNetworkTask reporting isActive gives true; an inactive OkNetworkTask
     * entry is removed as stale and gives false; any other entry, or none, gives false and is left
     * in place.
     */
    public static synchronized boolean isNetworkTaskActive(final Class command)
    {
        synchronized (activeNetworkTasks) {
            final String commandName = command.getCanonicalName();
            Runnable runnable = activeNetworkTasks.get(commandName);
            if(runnable != null) {
                if(OkNetworkTask.class.isAssignableFrom(runnable.getClass())) {
                    if(((OkNetworkTask) runnable).isActive()) {
                        Log.i(TAG,"active networks "
                                +activeNetworkTasks.toString()+ "; current task "+ runnable.getClass().getSimpleName());
                        return true;
                    }
                    activeNetworkTasks.remove(commandName);
                }
            }
        }
        return false;
    }
    /*
        This requires re-occurring tasks to distribute periodicity manually.
     */
    public static synchronized void executeTask(final Runnable command, final int delaySeconds) {
        // Same lock order as executeTask, but only single-instance types enter the map, and they
        // stay there through the delay; with delaySeconds 30, a request of the same type made
        // during those 30 seconds is skipped.
        synchronized (activeNetworkTasks) {
            final String commandName = command.getClass().getCanonicalName();
            if(!mayMultipleInstancesExecuteSimultaneously(command)) {
                if(isNetworkTaskActive(command.getClass())) {
                    Log.w(TAG, String.format("A %s NetworkTask is already running", command.getClass().getSimpleName()));
                    return;
                }
                activeNetworkTasks.put(commandName, command);
            }
            Log.v(TAG, "M2M Scheduling " + command.getClass().getSimpleName() + " for execution in " + delaySeconds + " seconds");
            int waitingInqueue=executor.getQueue().size();
            int activeCount=executor.getActiveCount();
            Log.i(TAG,"active = "+activeCount+ "queued = "+waitingInqueue +"not completed = "+(waitingInqueue+activeCount));
            // A pool that is shutting down takes nothing new, so the entry just recorded is
            // removed and the request dropped; a terminated pool is replaced before scheduling.
            if(executor.isTerminating()){
                Log.w(TAG,"not adding Task"+command+" as it is terminating");
                activeNetworkTasks.remove(commandName);
                return;
            } else if(executor.isTerminated()){
                Log.w(TAG,"restarting after termination");
                executor= new ScheduledThreadPoolExecutor(10);
            }
            executor.setRejectedExecutionHandler(new RejectedExecutionHandler() {
                    @Override
                    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                        Log.w(TAG,r.toString() + " is rejected in delayedThreadPool");
                        synchronized (activeNetworkTasks) {
                            activeNetworkTasks.remove(commandName);
                        }
                    }
                });
            // The delay counts from this call, and zero or a negative value runs as soon as a
            // thread is free; the finally clears the entry even when run throws.
            executor.schedule(() -> {
                    try {
                        Log.v(TAG, "M2M Scheduled Task " + command.getClass().getSimpleName() + " kicking-off");
                        command.run();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    } finally {
                        Log.v(TAG, "M2M Scheduled Task " + command.getClass().getSimpleName() + " complete");
                        synchronized (activeNetworkTasks) {
                            activeNetworkTasks.remove(commandName);
                        }
                    }
                }, delaySeconds, TimeUnit.SECONDS);
        }
    }

    /**
     * Not synchronized itself; each command takes the locks separately, in the collection's
     * iteration order, and single-instance types may be skipped one by one.
     */
    public static void executeTasks(Collection<Runnable> commands) {
        for(Runnable command : commands) {
            executeTask(command);
        }
    }

    public static void executeDeferredActionHandlersSynchronous(Context appContext) throws InterruptedException {
        Log.v(TAG, "entering executeDeferredActionHandlers(Context context)");
        final ActionHandlerContext ahContext = new ActionHandlerContext();
        ahContext.androidContext(appContext);
        executeDeferredActionHandlersSynchronous(ahContext);
    }


    /**
     * Splits the deferred handlers held in State into those whose canRun accepts this context and
     * those kept for later. The stored list is cleared and only the kept ones are written back, so
     * an entry that has no handler or fails to parse is dropped for good. The runnable ones then
     * run on the pool.
     */
    public static void executeDeferredActionHandlersSynchronous(ActionHandlerContext context) throws InterruptedException {

        Log.v(TAG, "entering executeDeferredActionHandlers(ActionHandlerContext ahContext)");
        final JSONArray json = State.singleton().getDecisionData().getDeferredActionHandlers();

        try {
            JSONArray deferredHandlersNotExecuted = new JSONArray();

            List<ActionHandler> actionHandlerList = new ArrayList<>();
            if(json != null && json.length() > 0) {
                for (int i = 0; i < json.length(); ++i) {
                    try {
                        final JSONObject jo = json.getJSONObject(i);
                        // A null result, a factory exception or a JSON exception logs the entry,
                        // which is then neither run nor kept.
                        ActionHandler ah = ActionHandler.Type.factoryObject(jo);
                        if (ah != null) {
                            if (ah.canRun(context)) {
                                actionHandlerList.add(ah);
                            } else {
                                // keep for a later run
                                deferredHandlersNotExecuted.put(jo);
                            }
                        } else {
                            Log.w(TAG, "executeDeferredActionHandlersSynchronous() - handler not found for json: " + jo);
                        }
                    } catch (JSONException e) {
                        Log.w(TAG, "JSONException", e);
                    } catch (ActionHandlerFactoryException afe) {
                        Log.w(TAG, "ActionHandlerFactoryException", afe);
                    }
                }
            }

            // clear the action handler list, we've already copied what we need
            //
            State.singleton().getDecisionData().clearDeferredActionHandlers();

            Log.v(TAG, "deferred handlers, " + actionHandlerList.size() + " runnable, "
                    + deferredHandlersNotExecuted.length() + " nonrunnable");

            // put back the ones that can't run yet
            //
            for (int i = 0; i < deferredHandlersNotExecuted.length(); ++i) {
                // Kept entries go back in their original relative order; a JSONException here
                // jumps to the catch below, and no handler runs.
                State.singleton().getDecisionData().addDeferredActionHandler(deferredHandlersNotExecuted.getJSONObject(i));
            }

            executeActionHandlersSynchronous(context, actionHandlerList);
        } catch (JSONException e) {
            Log.w(TAG, "JSONException", e);
        }

    }

    /**
     * Every handler receives the context before any is submitted, and an empty list returns at
     * once; passing the list to invokeAll requires ActionHandler to be a Callable.
     */
    public static void executeActionHandlersSynchronous(ActionHandlerContext context, List<ActionHandler> actionHandlerList) throws InterruptedException {

        Log.v(TAG, "entering executeActionHandlers(ActionHandlerContext context, List<ActionHandler> handlers)");
        for(ActionHandler ah : actionHandlerList) {
            Log.v(TAG, "executeActionHandlers() - executing a " + ah.getClass().getCanonicalName());
            ah.setContext(context);
        }
        // invokeAll blocks until all handlers complete. It throws InterruptedException if the
        // caller is interrupted. A pool that has been shut down is replaced first.
        ScheduledThreadPoolExecutor pool;
        // This is the same monitor the static synchronized methods hold, so executeTask or
        // removeAllTasks cannot swap the pool between the check and the read; invokeAll then waits
        // outside the lock.
        synchronized (ExecutorUtil.class) {
            if (executor.isShutdown()) {
                executor = new ScheduledThreadPoolExecutor(10);
            }
            pool = executor;
        }
        pool.invokeAll(actionHandlerList);
}


}
