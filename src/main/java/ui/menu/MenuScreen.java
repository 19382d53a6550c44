/*
 * Texts shown before any /bin text table is loaded, that is on the language screen and in the exit
 * dialog opened from it. The row is the highlighted language id, so each row is in its own
 * language. Columns 0, 1, 6 and 7 are the soft-key labels of status ids 0, 2, 3 and 4; columns 2
 * to 5 are the exit dialog's label, subtitle, caption and detail lines. Once a table is loaded the
 * same texts come from ResourceTable, whose constructor also writes row 2, column 5.
 */
package ui.menu;

public final class MenuScreen
{
	public static String[][] menuLabels = {
		{ "OK", "Exit", "Quit Card Rush?", "Your progress is saved.", "EXIT", "See you soon!", "Yes", "No" },
		{ "OK", "Quitter", "Quitter Card Rush ?", "Tout est sauvegardé.", "QUITTER", "À bientôt !", "Oui", "Non" },
		{ "OK", "Esci", "Uscire da Card Rush?", "I progressi sono salvati.", "ESCI", "A presto!", "Sì", "No" },
		{ "OK", "Beenden", "Card Rush beenden?", "Alles ist gespeichert.", "BEENDEN", "Bis bald!", "Ja", "Nein" },
		{ "OK", "Salir", "¿Salir de Card Rush?", "Tu progreso está guardado.", "SALIR", "¡Hasta pronto!", "Sí", "No" },
		{ "OK", "Sair", "Sair do Card Rush?", "Seu progresso está salvo.", "SAIR", "Até logo!", "Sim", "Não" } };
}
