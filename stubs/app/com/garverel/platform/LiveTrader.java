// Stand-in de l'application LiveTrader de l'éditeur, que lance LiveTraderUpdater : annonce son démarrage et ouvre une fenêtre.
package com.garverel.platform;

import com.garverel.axialfinance.Start;

public class LiveTrader {

	public static void main(String[] args) {
		Start.open("LiveTrader");
	}
}
