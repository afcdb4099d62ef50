/*
 * Plain data holder for a response's state code, body and description.
 */
package com.mk.utils;

public class ResponseInfo
{
  public int state;
  public String body;
  public String desc;
}
