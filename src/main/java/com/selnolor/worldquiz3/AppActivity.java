package com.selnolor.worldquiz3;

import android.os.Bundle;

/**
 * El que l'activitat principal rep del joc i del seu manejador
 */
public interface AppActivity {

	void onGameOver();

	void refresh(Bundle bundle);
}
