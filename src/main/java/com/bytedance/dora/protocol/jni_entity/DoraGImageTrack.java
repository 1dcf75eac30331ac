/*
 * Declares an empty public class that has no fields or methods.
 */
package com.bytedance.dora.protocol.jni_entity;

public class DoraGImageTrack {

}
