/*
 * Stand-in for the maker's scores and game sign-in service (not available here): never signed in,
 * signIn() answers the listener with false; scores, events and achievements log one line each under
 * the tag "ScoresClient".
 */
package com.bravimex.apps.scores;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class ScoresClient
{
    private static final String TAG = "ScoresClient";
    private final String scoresId;
    private SignInListener signInListener;

    public interface SignInListener
    {
        void onSignInResult(Boolean authenticated);
    }

    public ScoresClient(Activity activity, String storeType, String appKey, String scoresId, String gameId, boolean tvMode)
    {
        this.scoresId = scoresId;
    }

    public void setSignInListener(SignInListener listener)
    {
        signInListener = listener;
    }

    public boolean isSignedIn()
    {
        return false;
    }

    public void signIn()
    {
        Log.d(TAG, "sign in refused");
        if (signInListener != null)
        {
            signInListener.onSignInResult(false);
        }
    }

    public void disconnect()
    {
        Log.d(TAG, "disconnect");
    }

    public void submitScore(String board, int score)
    {
        Log.d(TAG, scoresId + " score " + board + " " + score);
    }

    public void submitScoreWithTag(String board, int score, String tag)
    {
        Log.d(TAG, scoresId + " score " + board + " " + score + " " + tag);
    }

    public void unlockAchievement(String achievement)
    {
        Log.d(TAG, scoresId + " achievement " + achievement);
    }

    public void reportEvent(String item, String action, String label)
    {
        Log.d(TAG, scoresId + " report " + item + "/" + action + "/" + label);
    }

    public void sendEvent(String item, String action, String label)
    {
        Log.d(TAG, scoresId + " send " + item + "/" + action + "/" + label);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(TAG, "activity result " + requestCode + " " + resultCode);
    }

    public void onStart()
    {
    }

    public void onStop()
    {
    }
}
