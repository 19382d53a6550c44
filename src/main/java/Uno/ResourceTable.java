/*
 * Loads the game's localized text from one binary resource into static fields, reading a fixed
 * sequence of length-prefixed UTF strings in which a record's position alone decides which field
 * it fills. The package-private constructor does all the work and fills only statics, so other
 * classes read the strings after an instance has been made for the chosen language file. Each
 * value comes through readString, which wraps the shared stream and yields null on failure. Some
 * titles are upper-cased, some records are read and dropped to stay in step, and menu tables are
 * assembled from loaded strings plus GameScreen.operatorMenu.
 */
package Uno;

import app.GameScreen;
import java.io.DataInputStream;
import java.io.InputStream;
import ui.menu.MenuScreen;

public final class ResourceTable
{
	/**
	 * Consumes the records strictly in order, so inserting, removing or reordering any readString
	 * call moves every later field onto the wrong record. Reads whose result is not stored skip
	 * records this class does not keep, and they are what keeps the remaining assignments aligned
	 * with the file.
	 */
	ResourceTable(String tablePath)
	{
		// Looking the resource up through this class means a path starting with '/', such as
		// "/bin/spa.bin", is taken from the resource root (String's class finds nothing there on
		// a desktop Java, whose String lives outside the game's class path). A missing resource gives null, after
		// which every readString call returns null and the first toUpperCase call throws
		// NullPointerException.
		input = ResourceTable.class.getResourceAsStream( tablePath );
		new DataInputStream( input );
		// toUpperCase needs a non-null record, so if the file ends early this and the other
		// upper-casing lines throw, while plain assignments just store null.
		invalidNameCaption = readString( input ).toUpperCase();
		invalidNameLabel = readString( input );
		invalidNameText = readString( input );
		resetStatsCaption = readString( input ).toUpperCase();
		resetStatsLabel = readString( input );
		resetStatsText = readString( input );
		resetStatsHint = readString( input );
		// Thirteen pairs fill avatarCaptions row by row, first column then second, so each pair's
		// two strings sit next to each other in the file.
		avatarCaptions[0][0] = readString( input );
		avatarCaptions[0][1] = readString( input );
		avatarCaptions[1][0] = readString( input );
		avatarCaptions[1][1] = readString( input );
		avatarCaptions[2][0] = readString( input );
		avatarCaptions[2][1] = readString( input );
		avatarCaptions[3][0] = readString( input );
		avatarCaptions[3][1] = readString( input );
		avatarCaptions[4][0] = readString( input );
		avatarCaptions[4][1] = readString( input );
		avatarCaptions[5][0] = readString( input );
		avatarCaptions[5][1] = readString( input );
		avatarCaptions[6][0] = readString( input );
		avatarCaptions[6][1] = readString( input );
		avatarCaptions[7][0] = readString( input );
		avatarCaptions[7][1] = readString( input );
		avatarCaptions[8][0] = readString( input );
		avatarCaptions[8][1] = readString( input );
		avatarCaptions[9][0] = readString( input );
		avatarCaptions[9][1] = readString( input );
		avatarCaptions[10][0] = readString( input );
		avatarCaptions[10][1] = readString( input );
		avatarCaptions[11][0] = readString( input );
		avatarCaptions[11][1] = readString( input );
		avatarCaptions[12][0] = readString( input );
		avatarCaptions[12][1] = readString( input );
		registerTitle = readString( input );
		avatarPrompt = readString( input );
		welcomeText = readString( input );
		welcomeGuest = readString( input );
		welcomeSuffix = readString( input );
		readString( input );
		readString( input );
		// The read consumes this record so later fields stay aligned; the field then holds the
		// fixed name assigned on the next line.
		recordName = readString( input );
		recordName = "SaveGame";
		exitCaption = readString( input ).toUpperCase();
		exitLabel = readString( input );
		exitText = readString( input );
		exitHint = readString( input );
		readString( input );
		readString( input );
		readString( input );
		readString( input );
		readString( input );
		readString( input );
		readString( input );
		colorTitle = readString( input ).toUpperCase();
		colorHint = readString( input );
		gameOverTitle = readString( input ).toUpperCase();
		winnerSuffix = readString( input );
		pointsPrefix = readString( input );
		pointsSuffix = readString( input );
		playAgainHint = readString( input );
		readString( input );
		readString( input );
		readString( input );
		readString( input );
		readString( input );
		readString( input );
		readString( input );
		readString( input );
		readString( input );
		readString( input );
		readString( input );
		readString( input );
		readString( input );
		readString( input );
		readString( input );
		readString( input );
		readString( input );
		readString( input );
		readString( input );
		readString( input );
		readString( input );
		readString( input );
		readString( input );
		readString( input );
		readString( input );
		italianExitLine = readString(input);
		readString( input );
		readString( input );
		// italianExitLine stays private here but is copied into MenuScreen.menuLabels[2][5], so
		// this constructor also changes a table owned outside this class; the two reads just
		// before it skip records.
		MenuScreen.menuLabels[2][5] = italianExitLine;
		statusText0 = readString(input);
		statusText1 = readString( input );
		statusText2 = readString(input);
		statusText3 = readString( input );
		statusText4 = readString( input );
		statusText5 = readString( input );
		statusText6 = readString( input );
		statusText7 = readString( input );
		statusText8 = readString( input );
		statusText9 = readString( input );
		readString( input );
		readString( input );
		readString( input );
		statusText10 = readString( input );
		statusText11 = readString( input );
		statusText12 = readString( input );
		readString( input );
		soundQuestion = readString( input );
		targetTitle = readString( input );
		targetLine1 = readString( input );
		targetLine2 = readString( input );
		readString( input );
		readString( input );
		guestName = readString( input );
		readString( input );
		noPlayerName = readString( input );
		readString( input );
		readString(input);
		avatarTitle = readString( input );
		cardsHint = readString( input );
		noCardsHint = readString( input );
		penaltyCardsHint = readString( input );
		readString( input );
		readString( input );
		readString( input );
		readString( input );
		skipLine1 = readString( input );
		skipLine2 = readString( input );
		penaltySuffix = readString( input );
		penaltyLine1 = readString( input );
		penaltyLine2 = readString( input );
		text53 = readString( input );
		text54 = readString( input );
		text55 = readString( input );
		text56 = readString( input );
		text56 = readString( input );
		text57 = readString( input );
		readString( input );
		readString( input );
		readString( input );
		readString(input);
		editTitle = readString( input );
		humanText = readString( input );
		computerText = readString( input );
		nameLabel = readString( input );
		avatarLabel = readString( input );
		readString( input );
		text63 = readString(input);
		readString( input );
		readString( input );
		readString( input );
		readString( input );
		readString(input);
		player1Label = readString( input );
		player2Label = readString( input );
		player3Label = readString(input);
		computerPrefix = readString( input );
		playersHint1 = readString( input );
		playersHint2 = readString( input );
		// Only column 0 of each row is filled, one label per main-menu entry, seven in total.
		mainMenu[0][0] = readString(input);
		mainMenu[1][0] = readString( input );
		mainMenu[2][0] = readString( input );
		mainMenu[3][0] = readString( input );
		mainMenu[4][0] = readString( input );
		mainMenu[5][0] = readString( input );
		mainMenu[6][0] = readString( input );
		// mainMenuWithExtra repeats the main labels with GameScreen.operatorMenu inserted at row
		// 6, pushing the last label to row 7. The label's current value is copied, so a later
		// reassignment of that field does not reach these menus.
		mainMenuWithExtra[0][0] = mainMenu[0][0];
		mainMenuWithExtra[1][0] = mainMenu[1][0];
		mainMenuWithExtra[2][0] = mainMenu[2][0];
		mainMenuWithExtra[3][0] = mainMenu[3][0];
		mainMenuWithExtra[4][0] = mainMenu[4][0];
		mainMenuWithExtra[5][0] = mainMenu[5][0];
		mainMenuWithExtra[6][0] = GameScreen.operatorMenu;
		mainMenuWithExtra[7][0] = mainMenu[6][0];
		shortMenu[0][0] = readString(input);
		shortMenu[1][0] = readString( input );
		shortMenu[2][0] = readString( input );
		shortMenu[3][0] = readString( input );
		shortMenu[4][0] = readString( input );
		shortMenu[5][0] = readString( input );
		shortMenuWithExtra[0][0] = shortMenu[0][0];
		shortMenuWithExtra[1][0] = shortMenu[1][0];
		shortMenuWithExtra[2][0] = shortMenu[2][0];
		shortMenuWithExtra[3][0] = shortMenu[3][0];
		shortMenuWithExtra[4][0] = shortMenu[4][0];
		shortMenuWithExtra[5][0] = GameScreen.operatorMenu;
		shortMenuWithExtra[6][0] = shortMenu[5][0];
		// Each Ids array maps a row of its menu to a fixed action number, so an entry keeps its
		// meaning in every menu variant. For example, row 6 of mainMenu maps to 7, the same number
		// as row 7 of mainMenuWithExtra, and 6 belongs only to the inserted extra entry.
		mainMenuIds[0] = 0;
		mainMenuIds[1] = 1;
		mainMenuIds[2] = 2;
		mainMenuIds[3] = 3;
		mainMenuIds[4] = 4;
		mainMenuIds[5] = 5;
		mainMenuIds[6] = 7;
		mainMenuWithExtraIds[0] = 0;
		mainMenuWithExtraIds[1] = 1;
		mainMenuWithExtraIds[2] = 2;
		mainMenuWithExtraIds[3] = 3;
		mainMenuWithExtraIds[4] = 4;
		mainMenuWithExtraIds[5] = 5;
		mainMenuWithExtraIds[6] = 6;
		mainMenuWithExtraIds[7] = 7;
		// The short menus have no action 1, so their ids run 0, 2, 3, 4, 5; in shortMenuWithExtra
		// the extra label at row 5 maps to 6 and the final row to 7.
		shortMenuIds[0] = 0;
		shortMenuIds[1] = 2;
		shortMenuIds[2] = 3;
		shortMenuIds[3] = 4;
		shortMenuIds[4] = 5;
		shortMenuIds[5] = 7;
		shortMenuWithExtraIds[0] = 0;
		shortMenuWithExtraIds[1] = 2;
		shortMenuWithExtraIds[2] = 3;
		shortMenuWithExtraIds[3] = 4;
		shortMenuWithExtraIds[4] = 5;
		shortMenuWithExtraIds[5] = 6;
		shortMenuWithExtraIds[6] = 7;
		readString( input );
		soundChoices[0] = readString(input);
		soundChoices[1] = readString( input );
		captions[0] = readString( input );
		captions[1] = readString( input );
		captions[2] = readString( input );
		captions[3] = readString( input );
		captions[4] = readString( input );
		captions[5] = readString( input );
		animationChoices[0] = readString( input );
		animationChoices[1] = readString(input);
		vibrationChoices[0] = readString( input );
		vibrationChoices[1] = readString( input );
		startChoices[0] = readString( input );
		startChoices[1] = readString( input );
		startChoices[2] = readString( input );
		avatarItem[0] = readString( input );
		keysItem[0] = readString( input );
		quitItem[0] = readString(input);
		readString( input );
		// Rows 0 and 2 reuse the strings already read into soundChoices and animationChoices, so
		// those must be filled first. Rows 1, 3 and 4 take the next records: two choices, then
		// three, then one.
		optionChoices[0][0] = soundChoices[0];
		optionChoices[0][1] = soundChoices[1];
		optionChoices[1][0] = readString( input );
		optionChoices[1][1] = readString( input );
		optionChoices[2][0] = animationChoices[0];
		optionChoices[2][1] = animationChoices[1];
		optionChoices[3][0] = readString( input );
		optionChoices[3][1] = readString( input );
		optionChoices[3][2] = readString(input);
		optionChoices[4][0] = readString( input );
		listTitle = readString( input ).toUpperCase();
		// The shorter option table reuses the same two choice pairs as rows 0 and 1 and reads
		// single entries for rows 2 and 3.
		shortOptionChoices[0][0] = soundChoices[0];
		shortOptionChoices[0][1] = soundChoices[1];
		shortOptionChoices[1][0] = animationChoices[0];
		shortOptionChoices[1][1] = animationChoices[1];
		shortOptionChoices[2][0] = readString( input );
		shortOptionChoices[3][0] = readString( input );
		readString( input );
		helpTopics[0][0] = readString( input );
		helpTopics[1][0] = readString(input);
		helpTopics[2][0] = readString(input);
		helpTopics[3][0] = readString(input);
		helpTexts[0] = readString( input );
		helpTexts[1] = readString(input);
		helpTexts[2] = readString(input);
		helpTexts[3] = readString(input);
		// Drops lines 4 to 7; on line 10 removes the first '5' and the character before it, except for /bin/spa.bin
		String helpText = "";
		int lineNo = 0;
		int digitPos = 0;
		for ( int q = 0; q < ( helpTexts[3] ).length(); q++ )
		{
			if ( helpTexts[3].charAt( q ) == '\n' )
			{
				lineNo++;
			}
			if ( lineNo >= 4 && lineNo <= 7 )
			{
			}
			else
			{
				helpText += helpTexts[3].charAt( q );
				if ( !tablePath.equals("/bin/spa.bin") )
				{
					if ( lineNo != 10 )
					{
					}
					else if ( ( digitPos = helpText.indexOf('5') ) > 1 )
					{
						helpText = helpText.substring(0, digitPos - 1) + helpText.substring(digitPos + 1);
					}
				}
			}
		}
		// Only helpTexts[3] is rewritten; the stream position is untouched, so the reads that
		// follow stay aligned.
		helpTexts[3] = helpText;
		// Of this array, only infoLines[1] is upper-cased.
		infoLines[0] = readString( input );
		infoLines[1] = readString( input ).toUpperCase();
		infoLines[2] = readString( input );
		infoLines[3] = readString( input );
		infoLines[4] = readString( input );
		infoLines[5] = readString( input );
		infoLines[6] = readString( input );
		profileChoices[0][0] = readString( input );
		profileChoices[1][0] = readString( input );
		profileChoices[2][0] = readString( input );
		readString( input );
		readString( input );
		text71 = readString( input );
		stepTexts[0] = readString( input );
		stepTexts[1] = readString(input);
		stepTexts[2] = readString(input);
		stepTexts[3] = readString(input);
		stepTexts[4] = readString(input);
		stepTexts[5] = readString(input);
		stepTexts[6] = readString(input);
		stepTexts[7] = readString( input );
		stepTexts[8] = readString( input );
		stepTexts[9] = readString( input );
		readString( input );
		statLabels[0] = readString( input );
		statLabels[1] = readString( input );
		statLabels[2] = readString( input );
		statLabels[3] = readString( input );
		statLabels[4] = readString( input );
		statLabels[5] = readString( input );
		statLabels[6] = readString( input );
		statLabels[7] = readString( input );
		readString( input );
		playMenu[0][0] = readString( input );
		playMenu[1][0] = readString( input );
		playMenu[2][0] = readString( input );
		playMenu[3][0] = readString( input );
		readString( input );
		pauseLine1 = readString( input );
		pauseLine2 = readString( input );
		pauseLine3 = readString( input );
		readyTitle = readString(input).toUpperCase();
		readyLine1 = readString( input );
		readyLine2 = readString( input );
		passLine1 = readString( input );
		passLine2 = readString( input );
		readString( input );
		readString( input );
		readString( input );
		readString( input );
		readString( input );
		readString( input );
		readString( input );
		readString( input );
		readString( input );
		readString(input);
		aboutTexts[0] = readString( input );
		aboutTexts[1] = readString( input );
		aboutTexts[2] = readString( input );
		aboutTexts[3] = readString( input );
		aboutTexts[4] = readString( input );
		aboutTexts[5] = readString( input );
		aboutTexts[6] = readString( input );
		aboutTexts[7] = readString( input );
		aboutTexts[8] = readString( input );
		aboutTexts[9] = readString( input );
		readString( input );
		readString( input );
		readString( input );
		readString( input );
		readString( input );
		readString( input );
		readString( input );
		text80 = readString( input );
		readString( input );
		readString( input );
		readString( input );
		readString( input );
		readString( input );
		// Six consecutive records become upper-cased titles, and each must be present in the file
		// or the load throws.
		pauseTitle = readString( input ).toUpperCase();
		drawFourTitle = readString( input ).toUpperCase();
		drawTwoTitle = readString( input ).toUpperCase();
		scoreTitle = readString( input ).toUpperCase();
		skipTitle = readString( input ).toUpperCase();
		penaltyTitle = readString( input ).toUpperCase();
		scoreHeader = readString( input );
		totalHeader = readString( input );
		try
		{
			input.close();
		}
		catch (Exception exception)
		{
		}
	}

	/**
	 * Wraps the stream in a fresh DataInputStream and calls readUTF, which reads a two-byte
	 * big-endian length and then that many bytes of modified UTF-8, so each call advances the
	 * shared stream by exactly one record. Any exception, end of stream included, is swallowed and
	 * gives null, and the load goes on. The static reader is set only during the call and is
	 * cleared in finally.
	 */
	private static String readString(InputStream inputstream)
	{
		reader = new DataInputStream( inputstream );
		String temp = null;
		try
		{
			temp = reader.readUTF();
		}
		catch (Exception exception)
		{
		}
		finally
		{
			reader = null;
		}		
		return temp;
	}

	public static String recordName;
	public static String exitCaption;
	public static String exitLabel;
	public static String exitText;
	public static String exitHint;
	public static String colorTitle;
	public static String colorHint;
	public static String gameOverTitle;
	public static String winnerSuffix;
	public static String pointsPrefix;
	public static String pointsSuffix;
	public static String playAgainHint;
	private static String italianExitLine;
	public static String statusText0;
	public static String statusText1;
	public static String statusText2;
	public static String statusText3;
	public static String statusText4;
	public static String statusText5;
	public static String statusText6;
	public static String statusText7;
	public static String statusText8;
	private static boolean loaded = false;
	public static String statusText9;
	public static String statusText10;
	public static String statusText11;
	public static String statusText12;
	public static String soundQuestion;
	public static String targetTitle;
	public static String targetLine1;
	public static String targetLine2;
	public static String guestName;
	public static String noPlayerName;
	public static String avatarTitle;
	public static String cardsHint;
	public static String noCardsHint;
	public static String penaltyCardsHint;
	public static String skipLine1;
	public static String skipLine2;
	public static String penaltySuffix;
	public static String penaltyLine1;
	public static String penaltyLine2;
	public static String text53;
	public static String text54;
	public static String text55;
	public static String text56;
	public static String text57;
	public static String editTitle;
	public static String humanText;
	public static String computerText;
	public static String nameLabel;
	public static String avatarLabel;
	public static String text63;
	public static String player1Label;
	public static String player2Label;
	public static String player3Label;
	public static String computerPrefix;
	public static String playersHint1;
	public static String playersHint2;
	public static String mainMenu[][] = new String[7][7];
	public static String shortMenu[][] = new String[6][6];
	public static String mainMenuWithExtra[][] = new String[8][8];
	public static String shortMenuWithExtra[][] = new String[7][7];
	/**
	 * languageNames and languageIds run in parallel: row i holds the display name for id i, giving
	 * six languages numbered 0 to 5.
	 */
	public static String languageNames[][] = new String[][] {
		{ "ENGLISH" }, { "FRANÇAIS" }, { "ITALIANO" }, { "DEUTSCH" }, { "ESPAÑOL" }, { "PORTUGUÊS" } };
	public static int mainMenuIds[] = new int[7];
	public static int shortMenuIds[] = new int[6];
	public static int mainMenuWithExtraIds[] = new int[8];
	public static int shortMenuWithExtraIds[] = new int[7];
	public static final int languageIds[] = {
		0, 1, 2, 3, 4, 5
	};
	public static String soundChoices[] = new String[2];
	private static String captions[] = new String[6];
	public static String animationChoices[] = new String[2];
	public static String vibrationChoices[] = new String[2];
	public static String startChoices[] = new String[3];
	public static String avatarItem[] = new String[1];
	public static String keysItem[] = new String[1];
	public static String quitItem[] = new String[1];
	private static String optionChoices[][] = new String[5][5];
	public static String listTitle;
	private static String shortOptionChoices[][] = new String[4][4];
	public static String helpTopics[][] = new String[4][4];
	public static String helpTexts[] = new String[4];
	public static String infoLines[] = new String[7];
	public static String profileChoices[][] = new String[3][3];
	public static String text71;
	public static String stepTexts[] = new String[10];
	public static String statLabels[] = new String[8];
	public static String playMenu[][] = new String[4][4];
	public static String pauseLine1;
	public static String pauseLine2;
	public static String pauseLine3;
	public static String readyTitle;
	public static String readyLine1;
	public static String readyLine2;
	public static String passLine1;
	public static String passLine2;
	public static String aboutTexts[] = new String[10];
	public static String text80;
	public static String pauseTitle;
	public static String drawFourTitle;
	public static String drawTwoTitle;
	public static String scoreTitle;
	public static String skipTitle;
	public static String penaltyTitle;
	public static String scoreHeader;
	public static String totalHeader;
	public static String invalidNameCaption;
	public static String invalidNameLabel;
	public static String invalidNameText;
	public static String resetStatsCaption;
	public static String resetStatsLabel;
	public static String resetStatsText;
	public static String resetStatsHint;
	public static String avatarCaptions[][] = new String[13][2];
	public static String registerTitle;
	public static String avatarPrompt;
	public static String welcomeText;
	public static String welcomeGuest;
	public static String welcomeSuffix;
	public static final String arrowIconPath = "/img/arrow.png";
	public static final String deckIconPath = "/img/deck.png";
	public static final String discardIconPath = "/img/discard.png";
	public static final String markerIconPath = "/img/marker.png";
	/**
	 * Opened by the constructor, this stream is read in turn by every readString call there.
	 */
	private InputStream input;
	/**
	 * Shared by all readString calls, it holds a wrapper only while a read is in progress.
	 */
	private static DataInputStream reader;
}
