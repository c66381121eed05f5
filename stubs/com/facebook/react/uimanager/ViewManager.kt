// Stand-in for React Native's ViewManager (com.facebook.react:react-android), which cannot run on
// the JVM. This project provides no views, so the type is all it needs.
package com.facebook.react.uimanager

abstract class ViewManager<T, C>
