/*
 * Empty interface with no members; MqMsg implements it.
 */
package com.braledex.sys.obj;

public interface MqMsgInterface {}
