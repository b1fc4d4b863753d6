package com.garvevik.crying;

/** SKELETON: to be written. */
public class SoundboardService extends AudioService {
}
