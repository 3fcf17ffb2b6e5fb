/*
 * Declares three callbacks: one with no arguments, a progress hook taking Integer varargs, and a
 * finishing hook taking a String message.
 */
package com.cyvolio.miner.Interface;

public interface AsyncExecutor {
    public abstract void onPostExecute(String message);

    public abstract void onPreExecute();

    public abstract void onProgressUpdate(Integer... values);
}
