/*
 * Declares a single no-argument open action for implementations to supply.
 */
package cn.m4399.operate.spi;

public interface IGameStore {

    void open();
}
