/*
 * Loads the game's localized text from one binary resource into static fields, reading a fixed
 * sequence of length-prefixed UTF strings in which a record's position alone decides which field
 * it fills. The package-private constructor does all the work and fills only statics, so other
 * classes read the strings after an instance has been made for the chosen language file. Each
 * value comes through readString, which wraps the shared stream and yields null on failure. Some
 * titles are upper-cased, some records are read and dropped to stay in step, and menu tables are
 * assembled from loaded strings plus GameScreen.extraMenuLabel.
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
	ResourceTable(String text)
	{
		// Looking the resource up through String's class means a path starting with '/', such as
		// "/bin/spa.bin", is taken from the resource root. A missing resource gives null, after
		// which every readString call returns null and the first toUpperCase call throws
		// NullPointerException.
		input = "".getClass().getResourceAsStream( text );
		new DataInputStream( input );
		// toUpperCase needs a non-null record, so if the file ends early this and the other
		// upper-casing lines throw, while plain assignments just store null.
		title1 = readString( input ).toUpperCase();
		text2 = readString( input );
		text3 = readString( input );
		title4 = readString( input ).toUpperCase();
		text5 = readString( input );
		text6 = readString( input );
		text7 = readString( input );
		// Thirteen pairs fill textPairs row by row, first column then second, so each pair's two
		// strings sit next to each other in the file.
		textPairs[0][0] = readString( input );
		textPairs[0][1] = readString( input );
		textPairs[1][0] = readString( input );
		textPairs[1][1] = readString( input );
		textPairs[2][0] = readString( input );
		textPairs[2][1] = readString( input );
		textPairs[3][0] = readString( input );
		textPairs[3][1] = readString( input );
		textPairs[4][0] = readString( input );
		textPairs[4][1] = readString( input );
		textPairs[5][0] = readString( input );
		textPairs[5][1] = readString( input );
		textPairs[6][0] = readString( input );
		textPairs[6][1] = readString( input );
		textPairs[7][0] = readString( input );
		textPairs[7][1] = readString( input );
		textPairs[8][0] = readString( input );
		textPairs[8][1] = readString( input );
		textPairs[9][0] = readString( input );
		textPairs[9][1] = readString( input );
		textPairs[10][0] = readString( input );
		textPairs[10][1] = readString( input );
		textPairs[11][0] = readString( input );
		textPairs[11][1] = readString( input );
		textPairs[12][0] = readString( input );
		textPairs[12][1] = readString( input );
		text8 = readString( input );
		text9 = readString( input );
		text10 = readString( input );
		text11 = readString( input );
		text12 = readString( input );
		readString( input );
		readString( input );
		// The read consumes this record so later fields stay aligned; the field then holds the
		// fixed name assigned on the next line.
		saveGameName = readString( input );
		saveGameName = "SaveGame";
		title13 = readString( input ).toUpperCase();
		text14 = readString( input );
		text15 = readString( input );
		text16 = readString( input );
		readString( input );
		readString( input );
		readString( input );
		readString( input );
		readString( input );
		readString( input );
		readString( input );
		title17 = readString( input ).toUpperCase();
		text18 = readString( input );
		title19 = readString( input ).toUpperCase();
		text20 = readString( input );
		text21 = readString( input );
		text22 = readString( input );
		text23 = readString( input );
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
		text24 = readString(input);
		readString( input );
		readString( input );
		// text24 stays private here but is copied into MenuScreen.menuLabels[2][5], so this
		// constructor also changes a table owned outside this class; the two reads just before it
		// skip records.
		MenuScreen.menuLabels[2][5] = text24;
		text25 = readString(input);
		text26 = readString( input );
		text27 = readString(input);
		text28 = readString( input );
		text29 = readString( input );
		text30 = readString( input );
		text31 = readString( input );
		text32 = readString( input );
		text33 = readString( input );
		text34 = readString( input );
		readString( input );
		readString( input );
		readString( input );
		text35 = readString( input );
		text36 = readString( input );
		text37 = readString( input );
		readString( input );
		text38 = readString( input );
		text39 = readString( input );
		text40 = readString( input );
		text41 = readString( input );
		readString( input );
		readString( input );
		text42 = readString( input );
		readString( input );
		text43 = readString( input );
		readString( input );
		readString(input);
		text44 = readString( input );
		text45 = readString( input );
		text46 = readString( input );
		text47 = readString( input );
		readString( input );
		readString( input );
		readString( input );
		readString( input );
		text48 = readString( input );
		text49 = readString( input );
		text50 = readString( input );
		text51 = readString( input );
		text52 = readString( input );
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
		text58 = readString( input );
		text59 = readString( input );
		text60 = readString( input );
		text61 = readString( input );
		text62 = readString( input );
		readString( input );
		text63 = readString(input);
		readString( input );
		readString( input );
		readString( input );
		readString( input );
		readString(input);
		text64 = readString( input );
		text65 = readString( input );
		text66 = readString(input);
		text67 = readString( input );
		text68 = readString( input );
		text69 = readString( input );
		// Only column 0 of each row is filled, one label per main-menu entry, seven in total.
		mainMenu[0][0] = readString(input);
		mainMenu[1][0] = readString( input );
		mainMenu[2][0] = readString( input );
		mainMenu[3][0] = readString( input );
		mainMenu[4][0] = readString( input );
		mainMenu[5][0] = readString( input );
		mainMenu[6][0] = readString( input );
		// mainMenuWithExtra repeats the main labels with GameScreen.extraMenuLabel inserted at row
		// 6, pushing the last label to row 7. The label's current value is copied, so a later
		// reassignment of that field does not reach these menus.
		mainMenuWithExtra[0][0] = mainMenu[0][0];
		mainMenuWithExtra[1][0] = mainMenu[1][0];
		mainMenuWithExtra[2][0] = mainMenu[2][0];
		mainMenuWithExtra[3][0] = mainMenu[3][0];
		mainMenuWithExtra[4][0] = mainMenu[4][0];
		mainMenuWithExtra[5][0] = mainMenu[5][0];
		mainMenuWithExtra[6][0] = GameScreen.extraMenuLabel;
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
		shortMenuWithExtra[5][0] = GameScreen.extraMenuLabel;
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
		firstChoices[0] = readString(input);
		firstChoices[1] = readString( input );
		captions[0] = readString( input );
		captions[1] = readString( input );
		captions[2] = readString( input );
		captions[3] = readString( input );
		captions[4] = readString( input );
		captions[5] = readString( input );
		secondChoices[0] = readString( input );
		secondChoices[1] = readString(input);
		pairTexts[0] = readString( input );
		pairTexts[1] = readString( input );
		tripleTexts[0] = readString( input );
		tripleTexts[1] = readString( input );
		tripleTexts[2] = readString( input );
		firstNote[0] = readString( input );
		secondNote[0] = readString( input );
		thirdNote[0] = readString(input);
		readString( input );
		// Rows 0 and 2 reuse the strings already read into firstChoices and secondChoices, so
		// those must be filled first. Rows 1, 3 and 4 take the next records: two choices, then
		// three, then one.
		optionChoices[0][0] = firstChoices[0];
		optionChoices[0][1] = firstChoices[1];
		optionChoices[1][0] = readString( input );
		optionChoices[1][1] = readString( input );
		optionChoices[2][0] = secondChoices[0];
		optionChoices[2][1] = secondChoices[1];
		optionChoices[3][0] = readString( input );
		optionChoices[3][1] = readString( input );
		optionChoices[3][2] = readString(input);
		optionChoices[4][0] = readString( input );
		title70 = readString( input ).toUpperCase();
		// The shorter option table reuses the same two choice pairs as rows 0 and 1 and reads
		// single entries for rows 2 and 3.
		shortOptionChoices[0][0] = firstChoices[0];
		shortOptionChoices[0][1] = firstChoices[1];
		shortOptionChoices[1][0] = secondChoices[0];
		shortOptionChoices[1][1] = secondChoices[1];
		shortOptionChoices[2][0] = readString( input );
		shortOptionChoices[3][0] = readString( input );
		readString( input );
		listEntries[0][0] = readString( input );
		listEntries[1][0] = readString(input);
		listEntries[2][0] = readString(input);
		listEntries[3][0] = readString(input);
		longTexts[0] = readString( input );
		longTexts[1] = readString(input);
		longTexts[2] = readString(input);
		longTexts[3] = readString(input);
		// Drops lines 4 to 7; on line 10 removes the first '5' and the character before it, except for /bin/spa.bin
		String temp = "";
		int y = 0;
		int u = 0;
		for ( int q = 0; q < ( longTexts[3] ).length(); q++ )
		{
			if ( longTexts[3].charAt( q ) == '\n' )
			{
				y++;
			}
			if ( y >= 4 && y <= 7 )
			{
			}
			else
			{
				temp += longTexts[3].charAt( q );
				if ( !text.equals("/bin/spa.bin") )
				{
					if ( y != 10 )
					{
					}
					else if ( ( u = temp.indexOf('5') ) > 1 )
					{
						temp = temp.substring(0, u - 1) + temp.substring(u + 1);
					}
				}
			}
		}
		// Only longTexts[3] is rewritten; the stream position is untouched, so the reads that
		// follow stay aligned.
		longTexts[3] = temp;
		// Of this array, only detailTexts[1] is upper-cased.
		detailTexts[0] = readString( input );
		detailTexts[1] = readString( input ).toUpperCase();
		detailTexts[2] = readString( input );
		detailTexts[3] = readString( input );
		detailTexts[4] = readString( input );
		detailTexts[5] = readString( input );
		detailTexts[6] = readString( input );
		smallList[0][0] = readString( input );
		smallList[1][0] = readString( input );
		smallList[2][0] = readString( input );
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
		extraTexts[0] = readString( input );
		extraTexts[1] = readString( input );
		extraTexts[2] = readString( input );
		extraTexts[3] = readString( input );
		extraTexts[4] = readString( input );
		extraTexts[5] = readString( input );
		extraTexts[6] = readString( input );
		extraTexts[7] = readString( input );
		readString( input );
		secondListEntries[0][0] = readString( input );
		secondListEntries[1][0] = readString( input );
		secondListEntries[2][0] = readString( input );
		secondListEntries[3][0] = readString( input );
		readString( input );
		text72 = readString( input );
		text73 = readString( input );
		text74 = readString( input );
		title75 = readString(input).toUpperCase();
		text76 = readString( input );
		text77 = readString( input );
		text78 = readString( input );
		text79 = readString( input );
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
		hiddenTexts[0] = readString( input );
		hiddenTexts[1] = readString( input );
		hiddenTexts[2] = readString( input );
		hiddenTexts[3] = readString( input );
		hiddenTexts[4] = readString( input );
		hiddenTexts[5] = readString( input );
		hiddenTexts[6] = readString( input );
		hiddenTexts[7] = readString( input );
		hiddenTexts[8] = readString( input );
		hiddenTexts[9] = readString( input );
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
		title81 = readString( input ).toUpperCase();
		title82 = readString( input ).toUpperCase();
		title83 = readString( input ).toUpperCase();
		title84 = readString( input ).toUpperCase();
		title85 = readString( input ).toUpperCase();
		title86 = readString( input ).toUpperCase();
		text87 = readString( input );
		text88 = readString( input );
		try
		{
			reader.close();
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

	public static String saveGameName;
	public static String title13;
	public static String text14;
	public static String text15;
	public static String text16;
	public static String title17;
	public static String text18;
	public static String title19;
	public static String text20;
	public static String text21;
	public static String text22;
	public static String text23;
	private static String text24;
	public static String text25;
	public static String text26;
	public static String text27;
	public static String text28;
	public static String text29;
	public static String text30;
	public static String text31;
	public static String text32;
	public static String text33;
	private static boolean loaded = false;
	public static String text34;
	public static String text35;
	public static String text36;
	public static String text37;
	public static String text38;
	public static String text39;
	public static String text40;
	public static String text41;
	public static String text42;
	public static String text43;
	public static String text44;
	public static String text45;
	public static String text46;
	public static String text47;
	public static String text48;
	public static String text49;
	public static String text50;
	public static String text51;
	public static String text52;
	public static String text53;
	public static String text54;
	public static String text55;
	public static String text56;
	public static String text57;
	public static String text58;
	public static String text59;
	public static String text60;
	public static String text61;
	public static String text62;
	public static String text63;
	public static String text64;
	public static String text65;
	public static String text66;
	public static String text67;
	public static String text68;
	public static String text69;
	private static String mainMenu[][] = new String[7][7];
	public static String shortMenu[][] = new String[6][6];
	private static String mainMenuWithExtra[][] = new String[8][8];
	public static String shortMenuWithExtra[][] = new String[7][7];
	/**
	 * languageNames and languageIds run in parallel: row i holds the display name for id i, giving
	 * six languages numbered 0 to 5.
	 */
	public static String languageNames[][] = new String[][] {
		{ "ENGLISH" }, { "FRANÇAIS" }, { "ITALIANO" }, { "DEUTSCH" }, { "ESPAÑOL" }, { "PORTUGUÊS" } };
	private static int mainMenuIds[] = new int[7];
	public static int shortMenuIds[] = new int[6];
	private static int mainMenuWithExtraIds[] = new int[8];
	public static int shortMenuWithExtraIds[] = new int[7];
	public static final int languageIds[] = {
		0, 1, 2, 3, 4, 5
	};
	public static String firstChoices[] = new String[2];
	private static String captions[] = new String[6];
	public static String secondChoices[] = new String[2];
	public static String pairTexts[] = new String[2];
	public static String tripleTexts[] = new String[3];
	public static String firstNote[] = new String[1];
	public static String secondNote[] = new String[1];
	public static String thirdNote[] = new String[1];
	private static String optionChoices[][] = new String[5][5];
	public static String title70;
	private static String shortOptionChoices[][] = new String[4][4];
	public static String listEntries[][] = new String[4][4];
	public static String longTexts[] = new String[4];
	public static String detailTexts[] = new String[7];
	private static String smallList[][] = new String[3][3];
	public static String text71;
	public static String stepTexts[] = new String[10];
	public static String extraTexts[] = new String[8];
	public static String secondListEntries[][] = new String[4][4];
	public static String text72;
	public static String text73;
	public static String text74;
	public static String title75;
	public static String text76;
	public static String text77;
	public static String text78;
	public static String text79;
	private static String hiddenTexts[] = new String[10];
	public static String text80;
	public static String title81;
	public static String title82;
	public static String title83;
	public static String title84;
	public static String title85;
	public static String title86;
	public static String text87;
	public static String text88;
	public static String title1;
	public static String text2;
	public static String text3;
	public static String title4;
	public static String text5;
	public static String text6;
	public static String text7;
	public static String textPairs[][] = new String[13][2];
	public static String text8;
	public static String text9;
	public static String text10;
	public static String text11;
	public static String text12;
	/**
	 * Opened by the constructor, this stream is read in turn by every readString call there.
	 */
	private InputStream input;
	/**
	 * Shared by all readString calls, it holds a wrapper only while a read is in progress.
	 */
	private static DataInputStream reader;
}
