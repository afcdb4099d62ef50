package com.mk.utils;

/**
 * With this listener we can now construct events between the place
 * the request was initiated and the task. This is especially useful
 * if we want some code to run after the task has finished.
 * 
 */
public interface OnCompleteListener
{
  void onDone(String filePath);
}
