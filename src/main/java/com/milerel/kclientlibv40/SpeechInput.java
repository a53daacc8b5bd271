/*
 * Wraps Android speech recognition for forms in two modes: a blocking one-shot recognition and a
 * continuous dictation that writes each result into form targets. recognizeSpeech arms
 * resultStatus as a fresh AtomicInteger at 0, starts either the system recognition activity or the
 * in-process recognizer on the UI thread, and polls until a result handler sets it nonzero or the
 * timeout passes. Dictation sets dictationMode, and onResults and onError then restart listening
 * with the same intent extras, so recognition keeps going until cancelListening clears the flag.
 * selectLanguage reuses resultStatus to wait for the language-details broadcast that onReceive
 * answers, and the locale and languagePreference it sets shape every later intent.
 */
package com.milerel.kclientlibv40;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;


/**
 * One instance per app, kept in CDadosCarregados.speechInput. It is the listener for the
 * in-process recognizer and the final receiver of the language-details ordered broadcast, and both
 * report back through resultStatus.
 */
public class SpeechInput extends BroadcastReceiver implements RecognitionListener {
 /**
  * In-process recognizer, created, started and stopped on the UI thread through
  * CUtil.runOnUiThread; null whenever none exists, and each starting path checks for null before
  * creating one.
  */
 private SpeechRecognizer            recognizer                    = null;
 /** Target receiving the recognized text (dictate mode). */
 String                              textTarget                    = "";
 /** Target receiving the dictation confidence (dictate mode). */
 String                              confidenceTarget              = "";
 /** Minimum confidence (as a percent) to accept a dictated result; below this it is rejected. */
 double                              minConfidence                 = 0.0;

 /**
  * Filled by handleResults in blocking mode; confidence is a percent, with -1 meaning unknown.
  */
 String                              resultText                    = "";
 double                              resultConfidence              = 0.0;
 /**
  * Non-null only while a blocking call (recognizeSpeech or selectLanguage) waits: 0 pending, 1
  * done, -1 language not matched. handleResults uses its non-null state to tell a blocking request
  * from dictation.
  */
 private volatile AtomicInteger      resultStatus                  = null;
 /**
  * Set by onEndOfSpeech and by the onError cases that end an attempt; onError reads it to decide
  * whether to report an empty result and restart dictation.
  */
 private volatile boolean            finished                      = false;

 /**
  * True between startDictation and cancelListening; the recognizer callbacks read it to choose
  * between writing targets and restarting.
  */
 private volatile boolean            dictationMode                 = false;
 /**
  * Null means the device default language; set together with languagePreference only by a
  * successful onReceive match.
  */
 private Locale                      locale                        = null;
 private String                      languagePreference            = "";
 /**
  * The name selectLanguage asks onReceive to match against the supported codes.
  */
 private String                      requestedLanguage             = "";

 /**
  * Returns "" on success or when an instance already exists, otherwise a message; the shared
  * instance is not replaced while one exists.
  */
 public static String createRecognizer(final CMyFormDlg form)
 { if (CDadosCarregados.speechInput != null)
    return "";

   final SpeechInput s           = new SpeechInput();
   StringHolder      dr1         = new StringHolder("");

   s.locale = null;
   s.languagePreference = "";
   try
    { if (!SpeechRecognizer.isRecognitionAvailable(form))
       return "Speech recognition is not available!";
      // SpeechRecognizer must be created and given its listener on the main thread, hence the hop
      // to the UI thread.
      CUtil.runOnUiThread(true, form.uiHandler, new Refreshable() { @Override
      public void refresh()
      { s.recognizer = SpeechRecognizer.createSpeechRecognizer(form);
        s.recognizer.setRecognitionListener(s);
      }});
    }
   catch (Exception e)
    { return CUtil.describeException(e);
    }

   // The instance is published only after creation succeeded; on an error speechInput stays
   // null, so a later call tries again.
   CDadosCarregados.speechInput = s;
   return dr1.value;
 }

 /**
  * Acts on the shared CDadosCarregados.speechInput rather than on this; destroy errors are
  * swallowed, and the global is cleared either way so createRecognizer can build a new one.
  */
 public  String   releaseRecognizer()
 { if (CDadosCarregados.speechInput != null)
    { try
       { if (CDadosCarregados.speechInput.recognizer != null)
          { CDadosCarregados.speechInput.recognizer.destroy();
            CDadosCarregados.speechInput.recognizer = null;
          }
       }
      catch (Exception e)
       { }
    }
   CDadosCarregados.speechInput = null;
   return "";
 }

 /**
  * Returns "" and fills recognized and accuracy only on success, otherwise a message. The loop
  * below sleeps the calling thread, so the recognizer callbacks, which arrive on the main thread,
  * can only set resultStatus when this runs on another thread.
  */
 public  String   recognizeSpeech(final CMyFormDlg form, boolean       showPopup,
                                    int           timeoutSeconds,
                                    double        confidence,
                                    String        promptText,
                                    StringHolder  recognized,
                                    DoubleHolder  accuracy)
 { try
    { cancelListening(form);
      final Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
      i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
      // Only the best hypothesis is asked for; handleResults reads index 0.
      i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
      // EXTRA_LANGUAGE_PREFERENCE is added only once selectLanguage has matched a locale.
      if (locale == null)
       i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
       else
       { i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale.toLanguageTag());
         i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, languagePreference);
       }
      finished = false;
      // Arming the wait also routes handleResults to store into resultText instead of the
      // dictation targets.
      resultStatus = new AtomicInteger(0);
      // The popup path destroys the in-process recognizer and hands recognition to the system
      // activity with request code 14; the loop below ends only when something sets resultStatus
      // or the timeout passes.
      if (showPopup)
       { CUtil.runOnUiThread(true, form.uiHandler, new Refreshable() { @Override
         public void refresh()
         { if (recognizer != null)
            { recognizer.destroy();
              recognizer = null;
            }
         }});
         if (!promptText.equals(""))
          i.putExtra(RecognizerIntent.EXTRA_PROMPT, promptText);
         form.startActivityForResult(i, 14);
       }
       else
       { if (recognizer == null && !SpeechRecognizer.isRecognitionAvailable(form))
          { resultStatus = null;
            return "Speech recognition is not available!";
          }
         CUtil.runOnUiThread(true, form.uiHandler, new Refreshable() { @Override
         public void refresh()
         { if (recognizer == null)
            { recognizer = SpeechRecognizer.createSpeechRecognizer(form);
              recognizer.setRecognitionListener(SpeechInput.this);
            }
           recognizer.startListening(i);
         }});
       }
      // 0 selects the 5 s default; 8 gives 8000 ms. With 150 ms polling, the timeout is noticed up
      // to one poll late.
      long timeoutMillis   = (timeoutSeconds == 0) ? 5000 : (long)timeoutSeconds * 1000;
      long start           = CUtil.uptimeMillis();
      long now             = start;
      while (resultStatus.get() == 0)
       { now = CUtil.uptimeMillis();
         if (now - start > timeoutMillis)
          { if (recognizer != null)
             CUtil.runOnUiThread(true, form.uiHandler, new Refreshable() { @Override
             public void refresh()
              { recognizer.stopListening();
              }});
            // Clearing resultStatus makes a late result callback fall into the dictation branch,
            // which does nothing while dictationMode is false.
            resultStatus = null;
            return "Timeout, nothing recognized!";
          }
         CUtil.sleepMillis(150);
       }
      resultStatus = null;
      if (resultText.equals(""))
       return "Nothing recognized!";
      // A confidence of exactly 0 counts as unknown (-1), and unknown always passes the next
      // check; a score of 0.62 (62) fails against a limit of 70.
      if (resultConfidence == 0.0) resultConfidence = -1;
      if (resultConfidence >= 0D && resultConfidence < confidence)
       return "Insufficient confidence!";
      recognized.value   = resultText;
      accuracy.value     = resultConfidence;
    }
   catch (Exception e)
    { resultStatus = null;
      return CUtil.describeException(e);
    }
   return "";
 }

 /**
  * Stores the targets and threshold that handleResults and selectLanguage reuse, then starts
  * continuous listening and returns at once; results arrive later through onResults.
  */
 public  String   startDictation(final CMyFormDlg form, String referenceNested, String confidenceNested, double minimumConfidence)
 {  textTarget	    = referenceNested;
  	confidenceTarget    = confidenceNested;
  	minConfidence	    = minimumConfidence;

  try
   { if (recognizer == null && !SpeechRecognizer.isRecognitionAvailable(form))
      { resultStatus = null;
        return "Speech recognition is not available!";
      }
     cancelListening(form);
     CUtil.runOnUiThread(true, form.uiHandler, new Refreshable() { @Override
     public void refresh()
      { if (recognizer == null)
         { recognizer = SpeechRecognizer.createSpeechRecognizer(form);
           recognizer.setRecognitionListener(SpeechInput.this);
         }
        final Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        if (locale == null)
         i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
         else
         { i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale.toLanguageTag());
           i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, languagePreference);
         }
        // dictationMode and finished are set on the UI thread just before listening starts, so
        // callbacks never see a stale state for this session.
        i.putExtra("android.speech.extra.DICTATION_MODE", true);
        dictationMode	= true;
        finished	= false;
        recognizer.startListening(i);
     }});
   }
  catch (Exception e)
   { dictationMode = false;
    return CUtil.describeException(e);
   }
  return "";
 }

 /**
  * Clears dictationMode first so onResults and onError stop restarting, then stops and cancels on
  * the UI thread; errors come back as text.
  */
 public  String   cancelListening(final CMyFormDlg form)
 { dictationMode = false;
  try
   { if (recognizer != null)
      { CUtil.runOnUiThread(true, form.uiHandler, new Refreshable() { @Override
        public void refresh()
        { recognizer.stopListening();
          recognizer.cancel();
        }});
      }
   }
  catch (Exception e)
   { return CUtil.describeException(e);
   }
  return "";
 }

 /**
  * Final receiver of the language-details ordered broadcast. It looks for requestedLanguage among
  * the supported codes, then for a JVM locale whose language-country string equals the found code,
  * and reports 1 with the locale stored or -1. A non-OK result code leaves the status at 0, so
  * selectLanguage times out.
  */
 @Override
 public void onReceive(Context context, Intent intent)
 { if (getResultCode() != Activity.RESULT_OK) return;
   // The local copy keeps using the status this request armed even if the waiting thread clears
   // the field meanwhile.
   final AtomicInteger status = resultStatus;
   if (status == null) return;

   Bundle                         extras = getResultExtras(true);
   String                         code          = "";
   ArrayList<CharSequence>        languages;
   CharSequence                   candidate;

   languages = extras.getCharSequenceArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);
   for (CharSequence langCode : languages)
    { if (langCode.toString().equalsIgnoreCase(requestedLanguage))
       { code = langCode.toString();
         break;
       }
    }
   // fall back to a match on the language part only
   if (code.equals(""))
    for (CharSequence langCode : languages)
     { candidate = langCode;
       // Compares the part of each supported code before '-': a request for "pt" matches "pt-BR".
       if (CUtil.getField(candidate.toString(),0,'-').equalsIgnoreCase(requestedLanguage))
        { code = candidate.toString();
          break;
        }
     }
   if (!code.equals(""))
    { Locale[] locales  = Locale.getAvailableLocales();
      String   s;
      for (Locale locale2 : locales)
       { s = locale2.getLanguage();
         // A locale with language "en" and country "US" builds "en-US".
         if (locale2.getCountry() != null)
          s += "-"+ locale2.getCountry();
         if (s.equalsIgnoreCase(code))
          { locale = locale2;
            languagePreference = code;
            status.set(1);
            return;
          }
       }
    }
   status.set(-1);
 }

 /**
  * An empty name resets to the device default. Otherwise it broadcasts the details request with
  * this as final receiver and polls up to 10 × 500 ms = 5 s. Running dictation is stopped first
  * and restarted in every outcome, so the new locale applies to it.
  */
 public  String   selectLanguage(final CMyFormDlg form, final String languageName)
 { boolean          flag          = dictationMode;

   if (flag) cancelListening(form);
   if (languageName.equals(""))
    { locale = null;
      languagePreference = "";
      if (flag)
       return startDictation(form, textTarget, confidenceTarget, minConfidence);
       else
       return "";
    }
   resultStatus = new AtomicInteger(0);
   requestedLanguage = languageName;
   // The initial result code -1 equals Activity.RESULT_OK, so onReceive proceeds unless a receiver
   // changes the code.
   form.sendOrderedBroadcast(new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS), null, this, null, -1, null, null);
   int n;
   for (n = 0; n < 10; n++)
    { if (resultStatus.get() != 0) break;
      CUtil.sleepMillis(500);
    }
   // 0 means no answer in time, -1 no matching locale, 1 locale set.
   n = resultStatus.get();
   resultStatus = null;
   if (n == 0)
    { if (flag) startDictation(form, textTarget, confidenceTarget, minConfidence);
      return "Unable to determine supported languages";
    }
   else
   if (n == -1)
    { if (flag) startDictation(form, textTarget, confidenceTarget, minConfidence);
      return "Language not supported!";
    }
   if (flag)
    return startDictation(form, textTarget, confidenceTarget, minConfidence);
   return "";
 }

 /**
  * resultStatus chooses the mode. Blocking: stores the first hypothesis and its score as a percent
  * (0.85 becomes 85.0), empty text for null or empty input, then sets status 1 to release the
  * waiter. Dictation: drops empty or low-confidence results, otherwise writes text and confidence
  * into the current form's targets.
  */
 public void handleResults(ArrayList<String> rec, float[] conf)
 { if (resultStatus != null)
    { if (rec == null)
       resultText = "";
       else
       if (rec.isEmpty())
        resultText = "";
        else
        { resultText = rec.get(0);
          if (conf != null)
           resultConfidence = conf[0] * 100D;
           else
           resultConfidence = -1;  // unknown
        }
      resultStatus.set(1);
    }
    else
   if (dictationMode)
    { if (rec == null || rec.isEmpty()) return;
      double c;
      if (conf != null)
       c = conf[0] * 100D;
       else
       c = -1;
      // Same convention as recognizeSpeech: 0 is treated as unknown, and unknown is never
      // rejected.
      if (c == 0) c = -1;    // unknown
      if (c >= 0D && c < minConfidence) return;
      CDadosCarregados.currentForm.SetTarget(textTarget,
                                              rec.get(0),
                                              true, true, null);
      CDadosCarregados.currentForm.SetTarget(confidenceTarget,
                                              CUtil.DoubleToString(c, 12, 2),
                                              true, true, null);
      // Forms with handlesV2 get action "V_(2)" run immediately after their targets change.
      if (CDadosCarregados.currentForm.handlesV2)
       { ActionExecutor updater = new ActionExecutor(CDadosCarregados.currentForm.uiHandler, CDadosCarregados.currentForm);
         updater.pending = false;
         updater.runAction(CDadosCarregados.currentForm.formId, -2, "V_(2)");
       }
    }
 }

 @Override
 public void onReadyForSpeech(Bundle bundle) { }

 @Override
 public void onBeginningOfSpeech() { }

 @Override
 public void onRmsChanged(float r) { }

 @Override
 public void onBufferReceived(byte[] b) { }

 @Override
 public void onEndOfSpeech()
 { finished = true;
 }

 /**
  * Network, audio, server and permission errors end a blocking attempt but return early in
  * dictation, without a restart. Client and busy errors leave finished unchanged. Timeouts,
  * no-match and all other codes set finished.
  */
 @Override
 public void onError(int y)
 { switch (y)
    { case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
        finished = true;
        break;
      case SpeechRecognizer.ERROR_NETWORK:
        if (!dictationMode) finished = true; else return;
        break;
      case SpeechRecognizer.ERROR_AUDIO:
        if (!dictationMode) finished = true; else return;
        break;
      case SpeechRecognizer.ERROR_SERVER:
        if (!dictationMode) finished = true; else return;
        break;
      case SpeechRecognizer.ERROR_CLIENT:
      case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
        break;
      case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
        finished = true;
        break;
      case SpeechRecognizer.ERROR_NO_MATCH:
        finished = true;
        break;
      case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
        if (!dictationMode) finished = true; else return;
        break;
      default:
        finished = true;
      }
   // Reporting a null result releases recognizeSpeech with empty text, which it turns into
   // "Nothing recognized!".
   if (finished && resultStatus != null)
    handleResults((ArrayList<String>)null, (float[])null);
   if (dictationMode && finished)
    { final Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
      i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
      i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
      if (locale == null)
       i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
       else
       { i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale.toLanguageTag());
         i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, languagePreference);
       }
      i.putExtra("android.speech.extra.DICTATION_MODE", true);
      finished	= false;
      // Stop and cancel reset the recognizer before the restart is posted 100 ms later on the
      // current form's UI handler.
      recognizer.stopListening();
      recognizer.cancel();
      finished	= false;
      // restart dictation after a short pause
      CDadosCarregados.currentForm.uiHandler.postDelayed(new Runnable() {
	  @Override
	  public void run()
	  {
	      recognizer.startListening(i);
	  }
      }, 100);
    }
 }

 /**
  * Passes the hypotheses and scores to handleResults. In dictation it then restarts at once with
  * an intent built from the current locale, so a language chosen by selectLanguage takes effect.
  */
 @Override
 public void onResults(Bundle results)
 { handleResults(results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION),
                 results.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES));
   if (dictationMode)
    { final Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
      i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
      i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
      if (locale == null)
       i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
       else
       { i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale.toLanguageTag());
         i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, languagePreference);
       }
      i.putExtra("android.speech.extra.DICTATION_MODE", true);
      finished	= false;
      recognizer.startListening(i);
    }
 }

 @Override
 public void onPartialResults(Bundle b) { }

 @Override
 public void onEvent(int i, Bundle b) { }

}
