package com.milerel.kclientlibv40;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * ValueBroadcastReceiver - a receiver for broadcast intents
 * Passes a received value either to a waiting caller or on to the loaded data.
 *
 */

public class ValueBroadcastReceiver extends BroadcastReceiver
{
  private Context context = null;
  private boolean enabled = false;
  public String sectionKey = "";
  public String fieldKey = "";
  public String defaultValue = "";
  private boolean waitingForValue = false;
  private Object lock = null;
  private AtomicBoolean valueReceived = null;
  private String receivedValue = "";

  @Override
  public void onReceive(Context context, Intent intent)
  {
    // broadcasts are only handled while the receiver is attached to a context

    if (context != null)
    {
      String value = intent.getStringExtra("value");
      if (value != null && value.length() > 0)
      {
        if (waitingForValue)
        {
          receivedValue = value;
          valueReceived.set(true);
          synchronized (lock)
          {
            lock.notify();
          }
        }
        else
        {
          CDadosCarregados.currentForm.confirmAndSetTargets(sectionKey, value, fieldKey, "0");
        }
      }
    }
  }
}
