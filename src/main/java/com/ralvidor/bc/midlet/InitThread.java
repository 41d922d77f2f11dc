package com.ralvidor.bc.midlet;

/**
 * Loads the record stores off the UI thread. SplashThread starts it and waits for it.
 */
class InitThread extends Thread{

    private final MainBC midlet;

    InitThread(MainBC m){
	midlet = m;
    }

    public final void run(){
	midlet.loadStores();
    }

}
