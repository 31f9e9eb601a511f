/*
 * Builds a play order that slots songs from performerList between the songs of another list at a
 * fixed spacing. changeFrequency keeps currentList before beginFrom unchanged, re-spaces the rest
 * without its performer songs, and resumes performerList just after the last performer song
 * already passed. An empty currentList makes it re-space generalList starting from the first
 * performer song.
 */
package ru.alrelia.util;

import java.util.ArrayList;

import ru.alrelia.data.Song;

public final class PlayerAlgorithms {

    /**
     * Spacing used once performerList runs out, until the caller's frequency returns.
     */
    private static final int STUB_SIZE = 10;

    public static ArrayList<Song> changeFrequency(int beginFrom, int frequency, ArrayList<Song> currentList, ArrayList<Song> generalList, ArrayList<Song> performerList) {

        int fifthIndex = 0, performerListIndex, initFrequency = frequency;
        ArrayList<Song> passedList = new ArrayList<>(), restList = new ArrayList<>();
        if (currentList.size() != 0) {
            passedList.addAll(currentList.subList(0, beginFrom));
            fifthIndex = beginFrom;
            performerListIndex = getLastIndexOfPerformerListInPassedList(passedList, performerList); // to check where do we start from
            restList.addAll(currentList.subList(beginFrom, currentList.size()));
            restList.removeAll(performerList);

        } else {
            performerListIndex = 0;
            fifthIndex = beginFrom;
            restList.addAll(generalList);
        }
        for (int i = 0; i < restList.size(); i++) {
            // Inserts a performer song when i and fifthIndex differ by a multiple of frequency,
            // negative multiples included. Example: an empty currentList, beginFrom 0, frequency
            // 3, performer songs p0 p1 and general songs g0..g4 give p0 g0 g1 g2 p1 g3 g4. An
            // empty performerList throws at the first insertion, and a zero frequency throws here.
            if ((i - fifthIndex) % frequency == 0) {
                passedList.add(performerList.get(performerListIndex));
                passedList.add(restList.get(i));
                performerListIndex++;


                if (performerListIndex > performerList.size() - 1) {
                    performerListIndex = 0;
                    frequency = STUB_SIZE;
                    fifthIndex = i;
                }
            } else {
                passedList.add(restList.get(i));
                // Only has an effect after a wrap has set the spacing to STUB_SIZE.
                if ((i + 1 - fifthIndex) % frequency == 0) {
                    frequency = initFrequency;
                }
            }
        }
        return passedList;
    }

    /**
     * Returns the position in performerSongs that follows the last performer song in passedList,
     * going back to 0 past the end. It also returns 0 when nothing matches.
     */
    private static int getLastIndexOfPerformerListInPassedList(ArrayList<Song> passedList, ArrayList<Song> performerSongs) {
        for (int i = passedList.size() - 1; i >= 0; i--) {
            if (performerSongs.contains(passedList.get(i))) {
                return (performerSongs.indexOf(passedList.get(i)) + 1) % performerSongs.size();
            }
        }
        return 0;
    }
}
