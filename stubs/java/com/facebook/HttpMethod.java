// Stand-in for the Facebook SDK (core): HTTP method of a graph request; the code only passes null.
package com.facebook;

public enum HttpMethod
{
}
