/*
 * Base link of a handler chain. Each subclass implements handle, reports through the shared
 * presenter, and passes data it does not own to nextHandler. On the last link nextHandler stays
 * null.
 */
package cn.renrador.pen.handler;

import cn.renrador.pen.service.RobotServiceContract;

/**
 * 数据处理链的基类：不属于自己的数据交给下一个处理者
 */
public abstract class RobotHandler<T> {
    protected RobotServiceContract.ServicePresenter servicePresenter;
    protected RobotHandler<T> nextHandler;

    public RobotHandler(RobotServiceContract.ServicePresenter servicePresenter) {
        this.servicePresenter = servicePresenter;
    }

    public abstract void handle(T data);

    /**
     * 设置链上的下一个处理者
     */
    public void setNextHandler(RobotHandler<T> nextHandler) {
        this.nextHandler = nextHandler;
    }
}
