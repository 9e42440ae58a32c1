// Stand-in for React Native's ViewManager (host program): only named by ReactPackage.
package com.facebook.react.uimanager

abstract class ViewManager<T : android.view.View, C>
