package net.zalranor.mahoor.Utilities;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Callback for WebService requests. A force-update answer (HTTP 426) shows the update dialog on
 * the current screen instead of reaching the caller; everything else is handed on.
 */
public abstract class CustomCallback implements Callback {

    public static final int FORCE_UPDATE = 426;

    private final Context context;

    public CustomCallback(Context context) {
        this.context = context;
    }

    public abstract void onCustomFailure(Call call, IOException e);

    public abstract void onCustomResponse(Call call, Response response);

    @Override
    public void onFailure(Call call, IOException e) {
        onCustomFailure(call, e);
    }

    @Override
    public void onResponse(Call call, Response response) {
        if (response.code() == FORCE_UPDATE) {
            response.close();
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Tools.showForceUpdateDialog(AppController.currentActivity);
                }
            });
            return;
        }
        onCustomResponse(call, response);
    }
}
