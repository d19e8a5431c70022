package com.appyet.view.observablescrollview;

/** UP: the content moved up (the reader scrolls on); DOWN: it moved down (back towards the top). */
public enum ScrollState { STOP, UP, DOWN }
