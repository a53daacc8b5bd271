/*
 * Wraps Android TextToSpeech as one shared instance. createTts builds the engine on the UI thread
 * and blocks the caller until the onInit callback signals through the ready flag and lock, then
 * publishes the instance globally. speak and synthesizeToFile poll isSpeaking every 100 ms so a
 * new request waits for earlier speech. setLanguage matches a locale below API 21 and an installed
 * voice from API 21. shutdown stops the engine and clears the global.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One instance per app, kept in CDadosCarregados.speechOutput. Every method except createTts and
 * shutdown assumes tts is initialized.
 */
public class SpeechOutput
{
    public SpeechOutput() {}

    /**
     * Null until createTts finishes construction and again after shutdown.
     */
    TextToSpeech tts = null;
    /**
     * These three record the last arguments given to speak.
     */
    public String lastText = "";
    public boolean waitAfterSpeak;
    public boolean lastFlag;

    /**
     * Returns "" or a message. An init failure is reported in resultHolder, but the instance is
     * still published.
     */
    public static String createTts(final CMyFormDlg form)
    {
        if (CDadosCarregados.speechOutput != null)
        {
            return "";
        }

        final SpeechOutput speechOutput = new SpeechOutput();
        final StringHolder resultHolder = new StringHolder("");
        try
        {
            // onInit runs later on the main thread. The caller waits in 1 s slices and rechecks
            // ready, so a notify sent before wait begins costs at most one extra second.
            final Object lock = new Object();
            final AtomicBoolean ready = new AtomicBoolean(false);
            CUtil.runOnUiThread(true, form.uiHandler, new Refreshable()
            {
                @Override
                public void refresh()
                {
                    speechOutput.tts = new TextToSpeech(form, new TextToSpeech.OnInitListener()
                    {
                        @Override
                        public void onInit(int status)
                        {
                            try
                            {
                                // On success it picks the default voice's locale from API 21, or
                                // the device default before that. If that throws, it falls back to
                                // the device default, and only a failure there is recorded.
                                if (status != TextToSpeech.ERROR)
                                {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                    {
                                        speechOutput.tts.setLanguage(speechOutput.tts.getDefaultVoice().getLocale());
                                    }
                                    else
                                    {
                                        speechOutput.tts.setLanguage(Locale.getDefault());
                                    }
                                }
                                else
                                {
                                    resultHolder.value = "TTS initialization error!";
                                }
                            }
                            catch (Exception e)
                            {
                                try
                                {
                                    speechOutput.tts.setLanguage(Locale.getDefault());
                                }
                                catch (Exception e2)
                                {
                                    resultHolder.value = CUtil.describeException(e2);
                                }
                            }
                            // ready is set before notify, so a waiter that wakes from its 1 s
                            // timeout also sees it.
                            ready.set(true);
                            synchronized (lock)
                            {
                                lock.notify();
                            }
                        }
                    });
                }
            });
            while (!ready.get())
            {
                synchronized (lock)
                {
                    try
                    {
                        lock.wait(1000);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
            }
        }
        catch (Exception e)
        {
            return CUtil.describeException(e);
        }

        CDadosCarregados.speechOutput = speechOutput;
        return resultHolder.value;
    }

    /**
     * Works when tts is already null; clearing the global lets createTts build a new engine.
     */
    public String shutdown()
    {
        if (tts != null)
        {
            tts.stop();
            tts.shutdown();
        }
        tts = null;
        CDadosCarregados.speechOutput = null;
        return "";
    }

    /**
     * Polls every 100 ms and needs tts to be initialized.
     */
    public void waitWhileSpeaking()
    {
        while (tts.isSpeaking())
        { CUtil.sleepMillis(100);
        }
    }

    /**
     * Waits out any current utterance, then speaks with QUEUE_FLUSH; when flag is set it also
     * blocks until speech ends. Errors come back as text.
     */
    public String speak(String text, boolean flag, boolean flag2)
    {
        lastText = text;
        waitAfterSpeak = flag;
        lastFlag = flag2;
        String res = "";
        try
        {
            waitWhileSpeaking();
            // The older three-argument overload, with no parameter map.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
            if (flag)
            {
                waitWhileSpeaking();
            }
        }
        catch (Exception e)
        {
            res = CUtil.describeException(e);
        }
        return res;
    }

    /**
     * Waits for current speech, writes the synthesized audio to fname, then polls isSpeaking again
     * before returning.
     */
    public String synthesizeToFile(String toSpeak, String fname)
    {
        String res = "";
        try
        {
            waitWhileSpeaking();
            tts.synthesizeToFile(toSpeak, new HashMap<String, String>(), fname);
            waitWhileSpeaking();
        }
        catch (Exception e)
        {
            res = CUtil.describeException(e);
        }
        return res;
    }

    /**
     * Errors are swallowed; always returns "".
     */
    public String stopSpeaking()
    {
        try
        { tts.stop();
        }
        catch (Exception e)
        { }
        return "";
    }

    /**
     * 1.0 is the engine's normal pace; errors are swallowed.
     */
    public String setRate(double rate)
    {
        try
        { tts.setSpeechRate((float) (rate));
        }
        catch (Exception e)
        { }
        return "";
    }

    /**
     * volume is a percent of the music stream's maximum, truncated: with a maximum of 15, 50 gives
     * 7.5, set as 7. Flags 0 show no volume UI.
     */
    public String setVolume(Context context, int volume)
    {
        try
        {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) ((double) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * (double) volume / 100.0), 0);
        }
        catch (Exception e)
        { }
        return "";
    }

    // Language may be given with a region suffix (e.g. en-US)
    public String setLanguage(String language, int useVoice)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            if (language.equals(""))
            {
                try
                {
                    tts.setLanguage(Locale.getDefault());
                }
                catch (Exception e)
                {
                    return CUtil.describeException(e);
                }
                return "";
            }
            try
            {
                Locale[] locales = Locale.getAvailableLocales();
                String s;
                for (Locale locale : locales)
                {
                    s = locale.getLanguage();
                    if (locale.getCountry() != null)
                    {
                        s += "-" + locale.getCountry();
                    }
                    if (!s.equalsIgnoreCase(language))
                    {
                        continue;
                    }
                    // "en-US" matches the locale en/US and is taken only if the engine reports
                    // country or variant support.
                    if (tts.isLanguageAvailable(locale) == TextToSpeech.LANG_COUNTRY_AVAILABLE
                     || tts.isLanguageAvailable(locale) == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE)
                    {
                        tts.setLanguage(locale);
                        return "";
                    }
                }
                // fall back to a match on the language part only
                s = CUtil.getField(language, 0, '-');
                for (Locale locale2 : locales)
                {
                    if (!locale2.getLanguage().equalsIgnoreCase(s))
                    {
                        continue;
                    }
                    if (tts.isLanguageAvailable(locale2) == TextToSpeech.LANG_AVAILABLE
                            || tts.isLanguageAvailable(locale2) == TextToSpeech.LANG_COUNTRY_AVAILABLE
                            || tts.isLanguageAvailable(locale2) == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE)
                    {
                        tts.setLanguage(locale2);
                        return "";
                    }
                }
                return "Language not available!";
            }
            catch (Exception e)
            {
                return CUtil.describeException(e);
            }
        }

        // From API 21 the language is chosen through the installed voices
        if (language.equals(""))
        {
            try
            {
                // The default voice and its locale; if either fails, the device default locale is
                // used instead.
                tts.setVoice(tts.getDefaultVoice());
                tts.setLanguage(tts.getDefaultVoice().getLocale());
                return "";
            }
            catch (Exception e)
            {
                try
                {
                    tts.setLanguage(Locale.getDefault());
                    return "";
                }
                catch (Exception e2)
                {
                    return CUtil.describeException(e2);
                }
            }
        }
        try
        {
            // Among several voices for the same locale, the set's iteration order decides which
            // one is chosen.
            Set<Voice> voices = tts.getVoices();
            String s;
            for (Voice voice : voices)
            {
                s = voice.getLocale().getLanguage();
                if (voice.getLocale().getCountry() != null)
                {
                    s += "-" + voice.getLocale().getCountry();
                }
                if (s.equalsIgnoreCase(language))
                {
                    tts.setVoice(voice);
                    tts.setLanguage(voice.getLocale());
                    return "";
                }
            }
            // fall back to a match on the language part only
            s = CUtil.getField(language, 0, '-');
            for (Voice voice2 : voices)
            {
                if (voice2.getLocale().getLanguage().equalsIgnoreCase(s))
                {
                    tts.setVoice(voice2);
                    tts.setLanguage(voice2.getLocale());
                    return "";
                }
            }
            return "Language not available!";
        }
        catch (Exception e)
        {
            return CUtil.describeException(e);
        }
    }
}
