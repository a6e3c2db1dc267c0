package org.syratra.boot.calkin.core.redis;

@Deprecated
public interface Lock {

    /**
     * 获取锁
     *
     * @return 获取成功返回{code true},失败返回{code false}
     */
    public boolean lock();

    /**
     * 解锁
     */
    public void unlock();

    public String getLockKey();

}
