package com.jaldania.pvz;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The player's profile, kept in the record store "pvz" as one record. A new profile starts at the
 * first level with the first hero, six card slots and the tutorial on.
 */
public class PlayerData implements HeroData {

	private static final String STORE = "pvz";

	public static int levelIndex;
	/**
	 * Full passes through the levels; the challenge opens after the first.
	 */
	public static int cycle;
	public static int coins;
	/**
	 * Hero cards open, counted in heroTable order.
	 */
	public static int unlockedHeroes = 1;
	/**
	 * Item cards owned.
	 */
	public static boolean[] unlockedSlots = new boolean[4];
	/**
	 * Card bar slots, 6 to 10.
	 */
	public static int maxCards = 6;
	/**
	 * The lawn mowers are owned.
	 */
	public static boolean extraUnlocked;
	/**
	 * Shop items bought, by item id.
	 */
	public static boolean[] itemsBought = new boolean[11];
	public static boolean tutorialEnabled = true;
	/**
	 * Challenge stage reached and the best stage on record.
	 */
	public static int stage;
	public static int bestStage;
	public static int savedLevel;
	/**
	 * Sun and heroes kept between challenge stages; layout rows are {type, row, col, health,
	 * status}.
	 */
	public static int savedSun;
	public static short[][] savedLayout;

	public static void unlock(int id) {
		itemsBought[id] = true;
	}

	public static void unlockHero(byte heroType) {
		for (int i = 0; i < heroTable.length; i++) {
			if (heroTable[i][0] == heroType && unlockedHeroes < i + 1) {
				unlockedHeroes = i + 1;
			}
		}
	}

	public static boolean ownsMowers() {
		return extraUnlocked;
	}

	/**
	 * Shop item 10 halves every card's cost.
	 */
	public static boolean hasRechargeBonus() {
		return itemsBought[10];
	}

	public static void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(levelIndex);
			out.writeInt(cycle);
			out.writeInt(coins);
			out.writeInt(unlockedHeroes);
			for (int i = 0; i < unlockedSlots.length; i++) {
				out.writeBoolean(unlockedSlots[i]);
			}
			out.writeInt(maxCards);
			out.writeBoolean(extraUnlocked);
			for (int i = 0; i < itemsBought.length; i++) {
				out.writeBoolean(itemsBought[i]);
			}
			out.writeBoolean(tutorialEnabled);
			out.writeInt(stage);
			out.writeInt(bestStage);
			out.writeInt(savedSun);
			out.writeInt(savedLayout == null ? -1 : savedLayout.length);
			for (int i = 0; savedLayout != null && i < savedLayout.length; i++) {
				for (int j = 0; j < 5; j++) {
					out.writeShort(savedLayout[i][j]);
				}
			}
			byte[] record = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			if (store.getNumRecords() == 0) {
				store.addRecord(record, 0, record.length);
			} else {
				store.setRecord(1, record, 0, record.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the saved profile, if there is one.
	 */
	public static void load() {
		try {
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			byte[] record = store.getNumRecords() == 0 ? null : store.getRecord(1);
			store.closeRecordStore();
			if (record == null)
				return;
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
			levelIndex = in.readInt();
			cycle = in.readInt();
			coins = in.readInt();
			unlockedHeroes = in.readInt();
			for (int i = 0; i < unlockedSlots.length; i++) {
				unlockedSlots[i] = in.readBoolean();
			}
			maxCards = in.readInt();
			extraUnlocked = in.readBoolean();
			for (int i = 0; i < itemsBought.length; i++) {
				itemsBought[i] = in.readBoolean();
			}
			tutorialEnabled = in.readBoolean();
			stage = in.readInt();
			bestStage = in.readInt();
			savedSun = in.readInt();
			int rows = in.readInt();
			savedLayout = rows < 0 ? null : new short[rows][5];
			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < 5; j++) {
					savedLayout[i][j] = in.readShort();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
