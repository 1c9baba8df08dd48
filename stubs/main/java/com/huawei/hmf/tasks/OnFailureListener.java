package com.huawei.hmf.tasks;

/** Stand-in for Huawei's task failure callback (see {@link Task}). */
public interface OnFailureListener {
    void onFailure(Exception exception);
}
