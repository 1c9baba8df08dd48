package com.huawei.hmf.tasks;

/** Stand-in for Huawei's task success callback (see {@link Task}). */
public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
