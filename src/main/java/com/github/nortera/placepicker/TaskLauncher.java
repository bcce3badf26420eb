package com.github.nortera.placepicker;

/**
 * A helper class for executing the GeocodeTask.
 */
public class TaskLauncher {

    /**
     * The listener is set before execute so results reach it.
     */
    protected static void startTask(String apiKey, String placeId, String url, GeocodeTask.ResultListener listener) {
        GeocodeTask task = new GeocodeTask(apiKey, placeId);
        task.setResultListener(listener);
        task.execute(url);
    }

}
