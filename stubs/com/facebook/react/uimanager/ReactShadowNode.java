// Stand-in for React Native's ReactShadowNode (React Native cannot run here; see README).
package com.facebook.react.uimanager;

public interface ReactShadowNode<T extends ReactShadowNode> {
}
