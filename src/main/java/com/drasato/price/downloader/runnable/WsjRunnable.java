/*
 * Runnable whose ended and failed flags can be polled by another thread.
 */
package com.drasato.price.downloader.runnable;

public interface WsjRunnable extends Runnable{
    
    public boolean getStatus();
    
    public boolean getErrorStatus();
    
}
