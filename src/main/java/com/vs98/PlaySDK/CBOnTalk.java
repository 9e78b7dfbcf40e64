/*
 * Reports whether a talk session started successfully, and when it stopped.
 */
package com.vs98.PlaySDK;

public interface CBOnTalk
{
    void onTalkStart(boolean bOk);
    void onTalkStop();
}
