// Stand-in for React Native's Promise (React Native cannot run here; see README).
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);

    void reject(Throwable throwable);
}
