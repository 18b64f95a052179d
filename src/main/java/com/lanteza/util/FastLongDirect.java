package com.lanteza.util;

// the whole table held in memory (set with setData)
public class FastLongDirect extends FastLongBuffer
{
}
