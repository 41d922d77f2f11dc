/*
 * Holds one horse as a 35-byte record, either a slot of a shared array attached by bind or a
 * private copy, read and written through getStat and setStat. performTraining runs the session
 * chosen by a type id, moves RaceCalendar's selected day on by one or seven days and returns an
 * outcome from -1 to 5. buildMessage turns that outcome into a portrait path and a quote. Most
 * sessions roll against band tables, change stats through adjustStat and push their type and row
 * into a five-slot history ring that later sessions and getTrainerNote read. For OwnerData's owned
 * horse that ring is kept in the "trainHistory" record store around each session.
 */
package horse.store;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.rms.RecordStore;

/*
Record layout (35 bytes; entries 15, 19, 23, 27 and 31 are 4-byte words, the rest single bytes):
0: age
1: sex
3: quality; while below 50 it caps stats 11 and 12 at twice its value
4, 5, 6: first, second and third places
13: running style
23: day of the last race (-1 if none)
27: races run
*/

public class HorseRecord {
    /**
     * Names sit in fixed 11-character slots, padded with spaces or run together when a name fills
     * its slot. getNickname takes slot offset / 35, so the record at offset 70 gets characters 22
     * to 32, trimmed. Every slot must stay exactly 11 wide or all later names shift.
     */
    private static String horseNames = "Hobo Joe   If You Do  Out Ghoing Out Ghost  Padmore    Peal Out   " +
    		"Quick Feet No Bargain Ragin Red  Raiente    Rail Bird  Diagram    Kallme Max Railbirder Rain Today " +
    		"Real Irish Ho Choy    Ready Miss Lacette    Big Al     Baba Rouge Caged      Go Baby    Mob Boss   " +
    		"Mr Fantasy Pealit     Roan Buda  Mackaroon  River Run  Slipknot   Suave Gal  Keener     Sugar Date " +
    		"Mackay Man I Give Up  Roan Cat   No Banana  Tim Beam   Earth AngelKash Crop  Lady AshleyTims On    " +
    		"Cafe Roy AlJams Jelly Iftikhar   Tinglish   Hodo       Kalliste   Gala       Getaway    Tipcat     " +
    		"Neat NativeUnatural   Unbridled  Aasha      Galadriel  Hodi       Hadawin    Aavelord   Da Blaze   " +
    		"Babai BluesGait Raker Hoda       Jack Straw Kalmila    Jampot     Kalyptic   Aarons Tug Kama       " +
    		"Edna       Klondike   Jersey     Mo Bad NewsModern Art Nacumi     Bear Down  Kool JazkeyOstrowalker" +
    		"Padouki    Outglitter Abacus RingPailleron  Peameal    Pic a Wiz  Quacked Up Mack       " +
    		"Diablo VitoEarly Girl Raintree   Gaitor RoseRaijin O   Ready Lady Breakfast  Roanbow    Iggy       " +
    		"Rail Baron Sugar DaddyBabamist   If You Two Hobo       Lady Val   Ragin Seas Mobbed     " +
    		"Eek Meek   The Goo    Babbler    Kalliope   Timbo      Caffe      Do as I SayGee I Jo   Ready Money" +
    		"Tipco      Debt       If True    Nacona     Pado       Galactic   Igknight   Nacional   " +
    		"Neatly     Hobin      Peal       Quaff      Picaway    Lace Up    Mode Red   Ripple     Abagfull  " +
    		" Aatush     Daisy      Easy Now   Hobnob     Picawinner Jackaroe   Roan Bug   Uneeda Win Up Draft   " +
    		"Picayune   Hoboy      I Fur Get  Gala Ball  Hocus PocusJammer TimeIgloo AnnieJammin     Lady Athena" +
    		"Pain       Tip Toe    Valhalla   Caffeine   Hockaday   Nearaway   Tip City   Verve      Villain    " +
    		"Vinny Joe  Voodoo     Wagers Joy Daisy Duke Johnny Wad Wake Up    Mobeka     Night Games" +
    		"Wannabe    Jammin JavaNeat Lady  Pick a Day Igloo Too  Padlock    Jammer     Jelly Fish Vim n Vigor" +
    		"Candyman   Earth BoundJamita     Babble On  Pick a NameHexadew    Ragin Roy  Peach Fuzz Wag the Cat" +
    		"Gala AffairPeanut     Very Often Warbler    Peana      Watch Me   Wicked Jim Wild Dawg  Aaron Star " +
    		"High End   Unfair     Kalwada    Abacus AndyLacework   Hobson     Val U Me   Igma       " +
    		"Caffe RougeLacey BrideNada Bada  Kalt Cafe  Gilded LilyKalu       Upshot     Versus     Rail       " +
    		"Win Again  Quaga Lake Peace LoverDire Wolf  Mackeemade Quahog     U Da Gal   Z Aly Cat  Zany       " +
    		"Zealot     Zee Best   Zeus       Cafeto     Wharf Rat  Lacewings  Mobcap     Noble Gal  China Doll " +
    		"Kalycidon  Van Go     Hodges Bay Abadan     Igala      Mo Baby    Neat Peak  Diabolic   Mackee Do  " +
    		"Quackers   Abagative  Mobarhen   Quick FavorUnbroken   Wild Rumor Kaluki     Peace Line Quack Call " +
    		"Jampacked  Hailstorm  Underdog   Ziggy      Zig Zag    Dr Up      Zing       Jans Ayes  Hobies Tab " +
    		"Jammies    Lacewood   Nearandfar Moat       Night Gig  Dalbert    Moderato   Peace MarchQueens Bag " +
    		"Morning DewMobaader   Dead Ahead Egg Toss   Easy Rider Pad One    Pai Gow    Aat Falt   Babay JulepKalyan" +
    		"     Giant Hit  Kalua Kat  Quagmire   Abaco      Quick Fan  Kall Katie Modern Age Ians Quick Early " +
    		"Goer Hodian     Out Front  Nada       Ba Ba Lou  Althea     Bertha     Abaconia   Jelly Bean " +
    		"Goddess    Bear Cat   Lacey Blue Moderation Nacoma     Janna Mae  Hi Ena     Outing     Dialawin   " +
    		"Jinx       Neat Ruckus";

    /**
     * The cost of each training id, as StableCanvas charges it.
     */
    public static final int[] trainingCosts = {0, 250, 350, 150, 350, 350, 500, 350, 100};
    /**
     * Shared by every record for stat rolls through rollBetween and randomStat; initRecord
     * recreates it if it was set to null.
     */
    public static Random rng = new Random(System.currentTimeMillis());
    /**
     * initRecord rebinds this one instance to each new slot to age it, so it stays bound to the
     * last record it aged.
     */
    private static HorseRecord templateRecord;

    /**
     * Only setNickname fills this, and only for the owned horse; other horses take their name from
     * horseNames.
     */
    private String nickname;
    /**
     * The record occupies data[offset] to data[offset + 34]; after bind the array is shared with
     * other records, so writes here change that shared storage.
     */
    private byte[] data;
    int offset;
    
    /**
     * Row of raceTable for raceSession, set by applyWorkout from the finishing place: 0 to 2 for
     * first to third, 4 to 6 for the last three places and 3 otherwise; bind resets it to 0.
     */
    private int raceTier = 0;
    private int pending = 0;
    /**
     * Selected day when performTraining or resetSession last ran; raceSession and catchUp compare
     * the current day with it.
     */
    private int lastDay;
    /**
     * bumpStat tests this with % 3 and % 5 so a stat only moves on some calls; bind resets it, and
     * writeTo and readFrom carry it.
     */
    private int dayCounter = 0;

    /**
     * Bands for workoutSession: age picks a base limit, stat 10 adds to or takes from it, and days
     * since the last race add a bonus. For age 4, stat 10 at 35 and a race 3 days ago: base 15,
     * delta 0, bonus 30, limit 45.
     */
    private static final int[] ageBands = {3, 6, 8, 128};
    private static final int[] workoutBase = {25, 15, 30, 40};
    private static final int[] energyBands = {15, 30, 40, 60, 75, 90, 100};
    private static final int[] energyDelta = {10, 5, 0, -10, 0, 10, 30};
    private static final int[] gapBands = {1, 4, Integer.MAX_VALUE};
    private static final int[] gapBonus = {60, 30, 20};
    private static final int[][] restDeltas = {
        {-10, -20, 5, 10, 0, 0},
        {-1, -10, 1, 5, -1, -1},
        {-1, -1, 1, 1, -1, -5}
    };
    /**
     * Rows are workout tiers 0 to 3. Each row holds one (low, high) pair per band of the gaining
     * stat, so band b uses columns 2b and 2b + 1. The other two-dimensional int tables below use
     * the same layout, except doseTable.
     */
    private static final int[] resultBands = {60, 80, 100};
    private static final int[][] resultTable = {
        {0, 0, 0, 0, 0, 0},
        {1, 1, 0, 1, 0, 0},
        {2, 3, 1, 1, 0, 0},
        {4, 5, 1, 2, 1, 1}
    };
    /**
     * Injury check for workoutSession. The row comes from stat 7's band and the column from the
     * band of a 1 to 99 roll; true ends the session with -1. Stat 7 at 10 gives row 1. A roll of
     * 30 then gives column 1, which is true, while 50 gives column 2, which is false.
     */
    private static final int[] abilityBands = {5, 15, 25, 100};
    private static final int[] abilityTrim = {20, 40, 90, 100};
    private static final boolean[][] abilityBlock = {
        {true, true, true, false},
        {true, true, false, false},
        {true, false, false, false},
        {false, false, false, false}
    };
    /**
     * For vetSession, the age band picks a start value that shifts the roll ranges of the five
     * rows upward for older horses. With age 2 the start is 0, so a roll of 40 falls in 31 to 60
     * and selects row 2. With age 4 the start is 15, and the same roll falls in 16 to 45 and
     * selects row 1.
     */
    private static final int[] vetBands = {2, 5, 7, 127};
    private static final int[] vetStart = {0, 15, 30, 40};
    /**
     * Bands of stat 7 that choose the column pair in vetTable.
     */
    private static final int[] fatigueBands = {50, 70, 100};
    private static final int[][] vetTable = {
        {0, 0, 0, 0, -1, -1},
        {1, 1, 0, 0, 0, 0},
        {2, 3, 1, 1, 0, 0},
        {4, 5, 2, 2, 1, 1},
        {6, 6, 3, 4, 2, 3}
    };
    /**
     * One value per band of the dosed stat, chosen by doseRow; vetSession treats any value of -2
     * or less as a bad reaction. Row 0 gives -1 with stat 9 at 30 and -3 with stat 9 at 90.
     */
    private static final int[] doseBands = {40, 80, 100};
    private static final int[][] doseTable = {
        {-1, -2, -3},
        {0, -1, -2},
        {0, 0, -1},
        {0, 0, 0}
    };
    /**
     * The row follows trainerSession's 1 to 99 roll, and the same table is read twice, once with
     * stat 7's band and once with stat 9's.
     */
    private static final int[] trainerBands = {50, 80, 100};
    private static final int[][] trainerTable = {
        {0, 0, 0, 0, 0, 0},
        {1, 1, 0, 0, 0, 0},
        {1, 2, 1, 1, 0, 0},
        {2, 2, 1, 2, 1, 1},
        {2, 3, 2, 2, 1, 2}
    };
    /**
     * trainerSession applies this to stats 9, 11 and 12 only after three stored results of 2 in a
     * row; rows follow fatigueRow.
     */
    private static final int[] trainerDoseBands = {50, 80, 100};
    private static final int[][] trainerDoseTable = {
        {0, 0, -1, -2, -3, -4},
        {0, 0, -1, -1, -1, -2},
        {0, 0, 0, 0, -1, -1},
        {0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0}
    };
    /**
     * Injury check for trainerSession when stat 7 is 25 or less. The row comes from a second roll
     * (up to 10, 40, 70, or above) and the column from stat 7's band. Stat 7 at 10 is column 1,
     * and a roll of 30 is row 1, which is true, so the session returns -1.
     */
    private static final int[] riskBands = {5, 15, 25};
    private static final boolean[][] riskBlock = {
        {true, true, true},
        {true, true, false},
        {true, false, false},
        {false, false, false}
    };
    /**
     * In jockeySession, stableTable changes stat 8 and feedTable changes stat 7, each by session
     * row and by that stat's own band.
     */
    private static final int[] stableBands = {50, 80, 100};
    private static final int[][] stableTable = {
        {0, 0, 0, 0, -1, -1},
        {1, 1, 0, 1, 0, 0},
        {2, 2, 1, 1, 0, 1},
        {2, 3, 2, 2, 1, 1}
    };
    private static final int[] feedBands = {60, 80, 100};
    private static final int[][] feedTable = {
        {0, 0, 0, 0, -1, -1},
        {0, 0, 0, 0, 0, 0},
        {1, 1, 0, 0, 0, 0},
        {1, 2, 1, 1, 1, 1}
    };
    /**
     * After two jockey sessions in a row, ownerTable changes stat 9 by row, and vetTableB changes
     * stats 11 and 12 by vetRow.
     */
    private static final int[] ownerBands = {40, 80, 100};
    private static final int[][] ownerTable = {
        {-1, -1, -1, -2, -2, -2},
        {0, -1, -1, -1, -1, -1},
        {0, 0, 0, -1, 0, -1},
        {0, 0, 0, 0, 0, 0}
    };
    private static final int[] vetBandsB = {40, 80, 100};
    private static final int[][] vetTableB = {
        {0, 0, 0, 0, 0, 0},
        {0, -1, -1, -1, -1, -2},
        {-1, -1, -1, -2, -2, -3}
    };
    /**
     * Used by raceSession on a race day. Rows are raceTier, from 0 for a win to 6 for last place,
     * and columns follow stat 8's band. A win with stat 8 at 30 uses the pair (1, 3).
     */
    private static final int[] raceBands = {40, 80, 100};
    private static final int[][] raceTable = {
        {1, 3, 1, 2, 1, 1},
        {1, 2, 1, 1, 0, 0},
        {1, 1, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0},
        {0, 0, -1, -1, -1, -3},
        {-1, -1, -1, -2, -1, -3},
        {-1, -2, -1, -3, -1, -4}
    };
    private static final int[] gapBandsB = {40, 80, 100};
    private static final int[][] gapTable = {
        {-1, -1, -2, -3, -4, -5},
        {0, 0, 0, 0, 0, 0},
        {3, 3, 1, 2, 0, 0}
    };

    /**
     * Five-slot ring of recent sessions, holding the session type and the row or tier it reached.
     * historyHead points at the newest entry and starts at -1 so the first push lands in slot 0;
     * type -1 marks an empty slot.
     */
    private int[] historyTypes = new int[5];
    private int[] historyResults = new int[5];
    private int historyHead;

    /**
     * Each inner array is one variant. pickMessage puts the nickname between consecutive pieces,
     * so a two-piece variant names the horse once and a one-piece variant is used as written.
     * buildMessage uses this set for result 0 after a workout.
     */
    private static final String[][] trainerMadMessages = {
        {"\"Happy now? ", " is so stressed we can barely handle it.\""},
        {"\"", " got hurt!  You'd better start listening to me before you cripple the horse.\""}
    };
    /**
     * buildMessage uses this set for result 0 after a trainer session (type 2).
     */
    private static final String[][] vetMadMessages = {
        {"\"The poor animal almost drowned!  Maybe you will listen next time\""},
        {"\"I warned you.  Too much time in the water and ", " will forget how to run.\""}
    };
    /**
     * Result 0 after a jockey session (type 7).
     */
    private static final String[][] trainerMadMessagesB = {
        {"\"You keep the horse off the track too long and the muscles lose tone.\""},
        {"\"Track, I said, but no, Mr. Expert here has decided otherwise...\""}
    };
    /**
     * Result 1: sadMessages after workouts, sadMessagesB after trainer sessions and sadMessagesC
     * after jockey sessions.
     */
    private static final String[][] sadMessages = {
        {"\"", " just didn't have it... crawling on that track, not running."},
        {"\"We should have just left the horse in the stable this morning.  Not a good day to run.\""}
    };
    private static final String[][] sadMessagesB = {
        {"\"We had to force the horse in the water, we shouldn't have bothered today.\""},
        {"\"As soon as ", " saw the pool, he wanted to get back to the stable.  Not good.\""}
    };
    private static final String[][] sadMessagesC = {
        {"\"", " was so dumb today I thought I was dealing with a donkey.\""},
        {"\"", " today?  Bored?  Uninterested? Unwilling?  All of the above today.\""}
    };
    /**
     * Result 2: this set after trainer sessions and seriousMessagesB after jockey sessions;
     * workouts have no result-2 quote.
     */
    private static final String[][] seriousMessages = {
        {"\"Not the best swim, not the worst either.  Better luck next time.\""},
        {"\"", " didn't care if they were in the water or not.\""}
    };
    private static final String[][] seriousMessagesB = {
        {"\"Maybe not the smartest horse, but it tries.\""},
        {"\"C, that's ", "'s mark for today.\""}
    };
    /**
     * Result 3: indiffMessages after workouts and indiffMessagesB after trainer sessions.
     */
    private static final String[][] indiffMessages = {
        {"\"Decent run, ", " got a bit tired at the end.\""},
        {"\"", " had a good start, but we had to stop a bit early.\""}
    };
    private static final String[][] indiffMessagesB = {
        {"\"Not bad, ", " enjoyed its time in the water.\""},
        {"\"Pretty good swim, I guess ", " needed a bath.\""}
    };
    /**
     * Result 4: happyMessages after workouts, happyMessagesB after trainer sessions and
     * happyMessagesC after jockey sessions. The ecstatic sets below split the same way for result
     * 5.
     */
    private static final String[][] happyMessages = {
        {"\"Great run! ", " was really going today.\""},
        {"\"It's always a pleasure seeing ", " running like it did today.\""}
    };
    private static final String[][] happyMessagesB = {
        {"I've rarley seen ", " more relaxed than after today's session.\""},
        {"\"", " just loved the pool today\"."}
    };
    private static final String[][] happyMessagesC = {
        {"\"", " was great today, sharp as a knife.\""},
        {"\"Good schooling, this horse can be smart when it wants to be.\""}
    };
    private static final String[][] ecstaticMessages = {
        {"\"Unbelievable! ", " beat its personal record on the track.\""},
        {"\"Incredible, ", "was really flying out there!\""}
    };
    private static final String[][] ecstaticMessagesB = {
        {"\"We had to force ", " out of the pool, didn't want to get out of the water.\""},
        {"\"Have you ever seen a horse acting like a fish?  Well, I did today.\""}
    };
    private static final String[][] ecstaticMessagesC = {
        {"\"", ", the Einstein of the horses!  At least today...\""},
        {"\"A genius!  That's what this horse is!\""}
    };


    /**
     * Vet quotes by result: vetSadMessages for 0, vetSadMessagesB for 1 and 2, vetHappyMessages
     * for 3, vetHappyMessagesB for 4, vetReliefMessages for 5 and vetMadMessagesB for -1.
     */
    private static final String[][] vetSadMessages = {
        {"\"Why did you bring ", " in?  You've only mad the horse nervous.\""},
        {"\"I have other horses to look at.  ", " didn't need me today.\""}
    };
    private static final String[][] vetSadMessagesB = {
        {"\"I'm sorry, I wasn't able to help ", " much today.\""},
        {"\"", " wasn't responsive to the therapy.  We'll try again next time.\""}
    };
    private static final String[][] vetHappyMessages = {
        {"\"The horse is responding slowly, but I'm sure it will be okay.\""},
        {"\"", " is progressing at a steady pace.  Be patient.\""}
    };
    private static final String[][] vetHappyMessagesB = {
        {"\"The therapy is working, ", " is doing great.\""},
        {"\"", " is progressing as fast as expected.  It will be in great shape soon!\""}
    };
    private static final String[][] vetReliefMessages = {
        {"\"A miraculous recovery!  The fastest I have seen in a long time.\""},
        {"\"", " is recovering much faster than expected!  The therapy is doing wonders.\""}
    };
    /**
     * buildMessage appends this after every vet quote when stat 7 is below 40, and appends
     * vetRecoveryMessages otherwise.
     */
    private static final String[][] vetFollowUpMessages = {
        {"\"This horse isn't going anywhere, unless you sign a release form.  Don't want any trouble.\""},
        {"\"", " is getting better, but it's not ready yet.  The racetrack will have to wait.\""},
        {"\"Progress? Yes. Ready to hit the track? No.\""},
        {"\"I guess you could race, If you don't mind your horse dying.\""}
    };
    private static final String[][] vetRecoveryMessages = {
        {"\"", " is as good as new, you can alert the jockey.\""},
        {"\"Open the track, ", " is back in action!\""},
        {"\"I did all I needed to, call me if other problems arise.\""}
    };

    private static final String[][] vetMadMessagesB = {
        {"\"I couldn't save ", " next time take better care of your horses.\""},
        {"\"I hate losing them, but there only so much I can do.  ", " was in too bad shape.\""}
    };
    /**
     * getTrainerNote uses this for stat 7 below 40 and stat 10 at 40 or more; the race sets below
     * match the horse's rank tier in the field.
     */
    private static final String[][] vetSeriousMessages = {
        {"\"", " doesn't so good...  Maybe it's just stress but I suggest a house call.\""},
        {"\"I could train it again, but we should probably call the vet.\""},
        {"\"It's time for a check-up, a sick horse can't win.\""}
    };
    private static final String[][] trainerSeriousMessages = {
        {"\"", " is too jumpy today, it maybe time for a relaxing plunge.\""},
        {"\"I hope you have a few gallons of bubble bath, the horse needs to be calmed down.\""},
        {"\"", " looks fine but there's something odd in its behaviour.  Pool time.\""}
    };
    private static final String[][] trainerIndiffMessages = {
        {"\"What to do now?  Oh Yeah, ", " is in good shape and relaxed, but that's all.\""},
        {"\"Speed or behaviour?  You pick, let's say the horse can use multiple improvements.\""},
        {"\"Let me think...Still a lot of work to do on ", ", can't go wrong.\""}
    };
    private static final String[][] trainerIndiffMessagesB = {
        {"\"", " has a need for speed.  Enough said.\""},
        {"\"I don't think any horse like to be passed on the long stretch, if you know what I mean.\""},
        {"\"Slowly but surely....Wait that's not how you win races, right?\""}
    };
    /**
     * getTrainerNote uses this when stat 8 is below the field average, the stronger track stat is
     * at or above its average, and the last two sessions were jockey sessions.
     */
    private static final String[][] holidayMessages = { 
        {"Holiday time for ", "!  Well no extra loads just some controlled strolling.\""},
        {"\"", " has been working had latley, it maybe wise to just do maintainance this week.\""},
        {"\"I think we need to stop training for this week, just a standard maintenance plan.\""}
    };

    /**
     * buildMessage's result -1 for every session type except the vet.
     */
    private static final String[][] terribleMessages = {
        {"\"Terrible, ", " just dropped in front of me and died.  We were pushing too hard.\""},
        {"\"The horse was too beat up, and didn't make it. Time go shopping for another one.\""}
    };
    
    private static final String[][] seriousRaceMessages = {
        {"\"We can make a quick buck here, if we keep our feet on the groun but there's room for improvement.\""},
        {"\"Maybe it's time for a race, as long as the field isn't great we could show.\""},
        {"\"I'd rather train more, but since there economic considerations, you can try an easy race.\""}
    };

    private static final String[][] indiffRaceMessages = {
        {"\"", " can get better, but it can probably stand ground as it is, go for it.\""},
        {"\"", " is coming along nicely, if you don't dream too big he could show.\""},
        {"\"Time to test ", " in a competitive race, but I suggest more training later.\""},
    };
    
    private static final String[][] madMessages = {
        {"\"I've tried everything, but you can't get blood from a stone.\""},
        {"\"Time to move on to another horse.  ", " is a just a money sink.\""},
        {"\"I love ", " but he wouldn't show even with a rocket attached.  Get rid of it.\""}
    };

    private static final String[][] sadMessagesD = {
        {"\"I'm not saying ", " is another Zippy Chippy, but I wouldn't hold my breath.\""},
        {"\"You may recover your investment with ", ".  Or you may not.\""},
        {"\"I tried everything, but I think we hit a wall.  ", " is as good as it gets.\""}
    };

    private static final String[][] happyRaceMessages = {
        {"\"", " can win some races, if you don't get too greedy on the purses.\""},
        {"\"Not champion material, but ", " could win a few if you realize its limits.\""},
        {"\"", " isn't bad, but not great either. Nothing wrong in being average...\""}
    };

    private static final String[][] ecstaticRaceMessages = {
        {"\"Yeah baby, we are ready for the big times!  Bring it on!\""},
        {"\"Secreteriat, Seabiscuit and ", " are not that far off.  Dreaming?  Maybe but it's time to find out.\""},
        {"\"I think we are really on something here.  ", " is ready for everything and everybody.\""}
    };

     /**
      * getTrainerNote shows these within a week of the horse's last race.
      */
     private static final String[][] happyRewardMessages = {
        {"\"", " needs a break or a treat.\""},
        {"\"", " just raced, take it easy for a week.\""},
        {"\"You like the way ", " raced?  Try a reward or a break.\"} "}
    };

    /**
     * Leaves data unset, so bind must attach a record before any stat access. Every history type
     * starts at -1, meaning empty.
     */
    HorseRecord() {
        for (int idx = 0; idx < historyTypes.length; idx++) {
            historyTypes[idx] = -1;
        }
        historyHead = -1;
    }

    /**
     * Copies only the 35 record bytes into a private array. nickname stays null and the session
     * fields keep their defaults, so the history types are 0 rather than -1 and historyHead is 0.
     */
    public HorseRecord(HorseRecord other) {
        this.data = new byte[35];
        this.offset = 0;
        System.arraycopy(other.data, other.offset, this.data, 0, 35);
    }

    /**
     * Advances before writing, so historyHead always names the newest entry; a sixth push
     * overwrites the oldest.
     */
    private void pushHistory(int type, int result) {
        historyHead = (historyHead + 1) % historyTypes.length;
        historyTypes[historyHead] = type;
        historyResults[historyHead] = result;
    }

    /**
     * back 0 is the newest entry and 1 the one before. The index wraps only once, so back must be
     * 0 to 4. With head 1 and back 3, index -2 becomes slot 3. Before any push the head is -1, and
     * back 0 reads slot 4.
     */
    public final int getHistoryType(int back) {
        int index = historyHead - back;
        if (index < 0) {
            index += historyTypes.length;
        }
        return historyTypes[index];
    }

    public final int getHistoryResult(int back) {
        int index = historyHead - back;
        if (index < 0) {
            index += historyTypes.length;
        }
        return historyResults[index];
    }

    /**
     * Returns the first band whose threshold is at least value; anything above the last threshold
     * also falls in the last band. 45 against {40, 80, 100} gives 1, and 150 gives 2.
     */
    private static final int pickIndex(int value, int[] thresholds) {
        for (int idx = 0; idx < thresholds.length; idx++) {
            if (value <= thresholds[idx]) {
                return idx;
            }
        }
        return thresholds.length - 1;
    }

    /**
     * For lo below hi the result lies from lo up to hi - 1. So rollBetween(1, 100) gives 1 to 99,
     * and a table pair (2, 3) always gives 2. The mask keeps the random int non-negative before
     * the modulo.
     */
    private static final int rollBetween(int lo, int hi) {
        if (lo == hi) {
            return lo;
        }
        return lo + (rng.nextInt() & 0x7fffffff) % (hi - lo);
    }

    /**
     * Vet visit. It rolls a row from age and luck and heals stat 7 by vetTable. It then checks
     * stat 9 for a bad reaction, and after two earlier vet visits also stats 11 and 12; any bad
     * reaction drops the outcome to 0.
     */
    private int vetSession() {
        int grade = pickIndex(getStat(0), vetBands);
        int start = vetStart[grade];
        int roll = rollBetween(1, 100);
        int row;
        int doseRow = -1;
        int outcome;
        if (roll <= start) {
            row = 0;
            doseRow = 0;
        } else if (roll > start && roll <= start + 30) {
            row = 1;
            doseRow = 1;
        } else if (roll > start + 30 && roll <= start + 60) {
            row = 2;
            doseRow = 2;
        } else if (roll > start + 60 && roll <= start + 85) {
            row = 3;
            doseRow = 3;
        } else {
            row = 4;
            doseRow = 3;
        }
        int tirednessBand = pickIndex(getStat(7), fatigueBands);
        // The row and stat 7's band select a (low, high) pair. Age 2, a roll of 50 and stat 7 at
        // 60 select row 2 and band 1, giving the pair (1, 1), so stat 7 gains 1.
        int heal = rollBetween(vetTable[row][tirednessBand * 2], vetTable[row][tirednessBand * 2 + 1]);
        adjustStat(heal, 7);
        // Rows 0 to 3 give outcomes 1 to 4 and row 4 gives 5. Only the dose checks below can lower
        // it further, to 0.
        switch (row) {
            case 0:
                outcome = 1;
                break;
            case 1:
                outcome = 2;
                break;
            case 2:
                outcome = 3;
                break;
            case 3:
                outcome = 4;
                break;
            default:
                outcome = 5;
                break;
        }
        // doseRow equals row except that row 4 reuses dose row 3, since doseTable has four rows.
        int doseBand = pickIndex(getStat(9), doseBands);
        int dose = doseTable[doseRow][doseBand];
        adjustStat(dose, 9);
        if (dose <= -2) {
            outcome = 0;
        }
        // The check runs before this visit is pushed, so it fires on the third vet visit in a row.
        if (getHistoryType(0) == 6 && getHistoryType(1) == 6) {
            int doseBand2 = pickIndex(getStat(11), doseBands);
            int dose2 = doseTable[doseRow][doseBand2];
            if (dose2 <= -2) {
                outcome = 0;
            }
            adjustStat(dose2, 11);
            int doseBand3 = pickIndex(getStat(12), doseBands);
            int dose3 = doseTable[doseRow][doseBand3];
            if (dose3 <= -2) {
                outcome = 0;
            }
            adjustStat(dose3, 12);
        }
        // Only stat 7 at 5 or less risks this, and only with a roll of 20 or less. Returning -1
        // skips pushHistory, but the stat changes above remain.
        int tiredness = getStat(7);
        if (tiredness <= 5 && rollBetween(1, 100) <= 20) {
            return -1;
        }
        // History records the row, not the outcome.
        pushHistory(6, row);
        return outcome;
    }

    /**
     * Trainer session. The roll picks a row that moves stat 10 and then stats 7 and 9 by
     * trainerTable. Three stored results of 2 in a row add trainerDoseTable hits to stats 9, 11
     * and 12, and a low stat 7 risks injury.
     */
    private int trainerSession() {
        int row = -1;
        int fatigueRow = -1;
        int roll = rollBetween(1, 100);
        int cost;
        int outcome;
        if (roll <= 10) {
            row = 0;
            fatigueRow = 0;
            cost = 2;
            outcome = 1;
        } else if (roll <= 40) {
            row = 1;
            fatigueRow = 1;
            outcome = 2;
            cost = rollBetween(-1, -2);
        } else if (roll <= 65) {
            row = 2;
            fatigueRow = 2;
            outcome = 3;
            cost = rollBetween(-3, -4);
        } else if (roll <= 90) {
            row = 3;
            fatigueRow = 3;
            cost = -5;
            outcome = 4;
        } else {
            row = 4;
            fatigueRow = 3;
            cost = -6;
            outcome = 5;
        }
        adjustStat(cost, 10);
        // Each stat uses its own band within the same row. Row 3 with stat 7 at 60 picks band 1
        // and the pair (1, 2), so stat 7 gains 1.
        int tireBand = pickIndex(getStat(7), trainerBands);
        int gain = rollBetween(trainerTable[row][tireBand * 2], trainerTable[row][tireBand * 2 + 1]);
        adjustStat(gain, 7);
        int healthBand = pickIndex(getStat(9), trainerBands);
        int heal = rollBetween(trainerTable[row][healthBand * 2], trainerTable[row][healthBand * 2 + 1]);
        adjustStat(heal, 9);
        // Only stored results are checked, so three 2s from any mix of session types trigger this;
        // the current session is not yet pushed.
        if (getHistoryResult(0) == 2 && getHistoryResult(1) == 2 && getHistoryResult(2) == 2) {
            int doseBand = pickIndex(getStat(9), trainerDoseBands);
            int poke9 = rollBetween(trainerDoseTable[fatigueRow][doseBand * 2], trainerDoseTable[fatigueRow][doseBand * 2 + 1]);
            adjustStat(poke9, 9);
            // Any negative hit from these three rolls drops the outcome to 0.
            if (poke9 < 0) {
                outcome = 0;
            }
            int doseBandA = pickIndex(getStat(11), trainerDoseBands);
            int poke11 = rollBetween(trainerDoseTable[fatigueRow][doseBandA * 2], trainerDoseTable[fatigueRow][doseBandA * 2 + 1]);
            if (poke11 < 0) {
                outcome = 0;
            }
            adjustStat(poke11, 11);
            int doseBandB = pickIndex(getStat(12), trainerDoseBands);
            int poke12 = rollBetween(trainerDoseTable[fatigueRow][doseBandB * 2], trainerDoseTable[fatigueRow][doseBandB * 2 + 1]);
            if (poke12 < 0) {
                outcome = 0;
            }
            adjustStat(poke12, 12);
        }
        int tiredness = getStat(7);
        if (tiredness <= 25) {
            int riskBand = pickIndex(tiredness, riskBands);
            int chance = rollBetween(1, 100);
            int chanceRow;
            if (chance <= 10) {
                chanceRow = 0;
            } else if (chance <= 40) {
                chanceRow = 1;
            } else if (chance <= 70) {
                chanceRow = 2;
            } else {
                chanceRow = 3;
            }
            if (riskBlock[chanceRow][riskBand]) {
                return -1;
            }
        }
        // getTrainerNote looks for four of these type-2 entries in a row.
        pushHistory(2, row);
        return outcome;
    }

    /**
     * Picks the portrait and line for the horse. Within a week of its last race (stat 23) it is
     * the reward note. Otherwise the checks run in priority order: stat 7 under 40, then stat 10
     * at 40 or more, then stat 8 below the field average, and only then the horse's rank in the
     * field.
     */
    public final String[] getTrainerNote() {
        String[] note = new String[2];
        // Days are compared as day of year, derived through RaceCalendar's month and day. A gap
        // under 7 returns the reward note before any field is built; a last race on day 100 and
        // today on day 104 gives a gap of 4.
        int lastWorkDay = getStat(23);
        if (lastWorkDay != -1) {
            int startDoy = RaceCalendar.dayOfYear(RaceCalendar.monthOfDay(lastWorkDay), RaceCalendar.dayInMonth(lastWorkDay));
            int today = RaceCalendar.getSelected();
            int diff = RaceCalendar.dayOfYear(RaceCalendar.monthOfDay(today), RaceCalendar.dayInMonth(today)) - startDoy;
            if (diff < 7) {
                note[0] = "/trainer_indiff.png";
                note[1] = pickMessage(happyRewardMessages);
                return note;
            }
        }
        // selectHorses fills up to 12 slots of a comparison field; slots left null are skipped
        // below.
        HorseRecord[] horses = new HorseRecord[12];
        int sumA = 0;
        int sumB = 0;
        int count = 0;
        // The larger of stats 11 and 12 picks the track kind and the stat to average; a tie picks
        // kind 1 and stat 12.
        int trackKind = getStat(11) > getStat(12) ? 0 : 1;
        int statIdx = getStat(11) > getStat(12) ? 11 : 12;
        int[] scores = new int[12];
        int[] order = new int[12];
        HorseStore.getInstance().selectHorses(horses, 0, 12, 2, 8, getStat(1), 2, 1, 99, trackKind, 1, 1);
        // Null slots keep a score of 0 but still join order, so they sort to the end.
        for (int k = 0; k < horses.length; k++) {
            order[k] = k;
            if (horses[k] != null) {
                scores[k] = horses[k].estimatePrize(trackKind, 0);
                sumA += horses[k].getStat(statIdx);
                sumB += horses[k].getStat(8);
                count++;
            }
        }
        // Bubble sort of slot indices by descending score; scores itself stays in slot order.
        for (int k = 0; k < scores.length - 1; k++) {
            for (int m = 0; m < scores.length - k - 1; m++) {
                if (scores[order[m + 1]] > scores[order[m]]) {
                    int tmp = order[m + 1];
                    order[m + 1] = order[m];
                    order[m] = tmp;
                }
            }
        }
        // The tier compares this horse with the 5th, 9th and 12th best of the field. Scoring at
        // least the 5th best gives 0, and scoring below the 12th gives 3.
        int myScore = estimatePrize(trackKind, 0);
        int tier;
        if (myScore >= scores[order[4]]) {
            tier = 0;
        } else if (myScore >= scores[order[8]]) {
            tier = 1;
        } else if (myScore >= scores[order[11]]) {
            tier = 2;
        } else {
            tier = 3;
        }
        // The averages cover only the non-null slots counted above.
        int avgA = sumA / count;
        int avgB = sumB / count;
        if (getStat(7) < 40) {
            // Three vet visits in a row switch to a trainer quote once stat 7 is above 25;
            // otherwise the vet is suggested.
            if (getHistoryType(0) == 6 && getHistoryType(1) == 6 && getHistoryType(2) == 6) {
                if (getStat(7) <= 25) {
                    note[0] = "/vet_serious.png";
                    note[1] = pickMessage(vetSeriousMessages);
                } else {
                    note[0] = "/trainer_serious.png";
                    note[1] = pickMessage(trainerSeriousMessages);
                }
            } else {
                note[0] = "/vet_serious.png";
                note[1] = pickMessage(vetSeriousMessages);
            }
        } else if (getStat(10) >= 40) {
            // Four trainer sessions in a row give an indifferent note instead of the serious one.
            if (getHistoryType(0) == 2 && getHistoryType(1) == 2 && getHistoryType(2) == 2 && getHistoryType(3) == 2) {
                note[0] = "/trainer_indiff.png";
                note[1] = pickMessage(trainerIndiffMessages);
            } else {
                note[0] = "/trainer_serious.png";
                note[1] = pickMessage(trainerSeriousMessages);
            }
        }
         else if (getStat(8) < avgB) {
            // statIdx is the horse's stronger of stats 11 and 12; two jockey sessions in a row
            // change which quote set is used.
            if (getStat(statIdx) < avgA) {
                if (getHistoryType(0) == 7 && getHistoryType(1) == 7) {
                    note[0] = "/trainer_indiff.png";
                    note[1] = pickMessage(trainerIndiffMessagesB);
                } else {
                    note[0] = "/trainer_indiff.png";
                    note[1] = pickMessage(trainerIndiffMessages);
                }
            } else {
                if (getHistoryType(0) == 7 && getHistoryType(1) == 7) {
                    note[0] = "/trainer_indiff.png";
                    note[1] = pickMessage(holidayMessages);
                } else {
                    note[0] = "/trainer_indiff.png";
                    note[1] = pickMessage(trainerIndiffMessages);
                }
            } 
        }
        else if (tier == 3) {
            // For tier 3 an overtrained horse gets the mad note, while for tier 1 an overtrained
            // horse gets the happy one.
            if (isOverTrained(statIdx)) {
                note[0] = "/trainer_mad.png";
                note[1] = pickMessage(madMessages);
            } else {
                note[0] = "/trainer_indiff.png";
                note[1] = pickMessage(trainerIndiffMessagesB);
            }
        } else if (tier == 2) {
            if (isOverTrained(statIdx)) {
                note[0] = "/trainer_sad.png";
                note[1] = pickMessage(sadMessagesD);
            } else {
                note[0] = "/trainer_serious.png";
                note[1] = pickMessage(seriousRaceMessages);
            }
        }   else if (tier == 1) {
            if (!isOverTrained(statIdx)) {
                note[0] = "/trainer_indiff.png";
                note[1] = pickMessage(indiffRaceMessages);
            } else {
                note[0] = "/trainer_happy.png";
                note[1] = pickMessage(happyRaceMessages);
            }
        } else if (tier == 0) {
                note[0] = "/trainer_ecstatic.png";
                note[1] = pickMessage(ecstaticRaceMessages);
        }
        return note;
    }

    /**
     * Draws with a fresh Random rather than rng; a value from 0 to 255, modulo the set size, picks
     * the variant. A two-piece variant becomes piece 0, the nickname, then piece 1, and a
     * three-piece variant would name the horse twice.
     */
    private String pickMessage(String[][] messages) {
        String[] variant = messages[(new Random().nextInt() & 0xff) % messages.length];
        if (variant.length == 1) {
            return variant[0];
        }
        StringBuffer buffer = new StringBuffer();
        for (int idx = 0; idx < variant.length; idx++) {
            buffer.append(variant[idx]);
            if (idx < variant.length - 1) {
                buffer.append(getNickname());
            }
        }
        return buffer.toString();
    }

    /**
     * Jockey session. The rolled row moves stats 10, 8 and 7. After two earlier jockey sessions,
     * stats 9, 11 and 12 may drop, which sets the outcome to 0. Stat 7 at 20 or less risks injury.
     */
    private int jockeySession() {
        int roll = rollBetween(1, 100);
        int row;
        int vetRow;
        int cost;
        int outcome;
        if (roll <= 10) {
            row = 0;
            vetRow = 0;
            cost = 1;
            outcome = 1;
        } else if (roll <= 70) {
            row = 1;
            vetRow = 1;
            cost = -1;
            outcome = 2;
        } else if (roll <= 95) {
            row = 2;
            // vetRow maps rows 1 and 2 both to 1, fitting vetTableB's three rows.
            vetRow = 1;
            cost = -2;
            // Row 2 reports 4, so no jockey roll reports 3.
            outcome = 4;
        } else {
            row = 3;
            vetRow = 2;
            cost = -3;
            outcome = 5;
        }
        adjustStat(cost, 10);
        int performanceBand = pickIndex(getStat(8), stableBands);
        int boost = rollBetween(stableTable[row][performanceBand * 2], stableTable[row][performanceBand * 2 + 1]);
        adjustStat(boost, 8);
        int tireBand = pickIndex(getStat(7), feedBands);
        int delta7 = rollBetween(feedTable[row][tireBand * 2], feedTable[row][tireBand * 2 + 1]);
        adjustStat(delta7, 7);
        if (getHistoryType(0) == 7 && getHistoryType(1) == 7) {
            int ownerBand = pickIndex(getStat(9), ownerBands);
            int ownerDelta = rollBetween(ownerTable[row][ownerBand * 2], ownerTable[row][ownerBand * 2 + 1]);
            if (ownerDelta < 0) {
                outcome = 0;
            }
            adjustStat(ownerDelta, 9);
            int vetBand1 = pickIndex(getStat(11), vetBandsB);
            int side1 = rollBetween(vetTableB[vetRow][vetBand1 * 2], vetTableB[vetRow][vetBand1 * 2 + 1]);
            if (side1 < 0) {
                outcome = 0;
            }
            adjustStat(side1, 11);
            int vetBand2 = pickIndex(getStat(12), vetBandsB);
            int side2 = rollBetween(vetTableB[vetRow][vetBand2 * 2], vetTableB[vetRow][vetBand2 * 2 + 1]);
            if (side2 < 0) {
                outcome = 0;
            }
            adjustStat(side2, 12);
        }
        int tiredness = getStat(7);
        // At stat 7 of 20 or less, a roll up to 10 ends in -1. At 5 or less, rolls from 11 to 40
        // do too, since lower rolls have already returned.
        if (tiredness <= 20) {
            int chance = rollBetween(1, 100);
            if (chance <= 10) {
                return -1;
            }
            if (tiredness <= 5 && chance <= 40) {
                return -1;
            }
        }
        pushHistory(7, row);
        return outcome;
    }

    /**
     * Clamps to 0 to 100 before the stat 3 cap and returns what was stored. With stat 3 at 30,
     * stat 11 at 55 and a delta of 10, the value 65 stays inside 0 to 100 but is capped to 60.
     */
    private int adjustStat(int delta, int stat) {
        int value = data[offset + stat] + delta;
        if (value < 0) {
            value = 0;
        } else if (value > 100) {
            value = 100;
        }
        if ((stat == 12 || stat == 11) && getStat(3) < 50 && value > getStat(3) * 2) {
            value = getStat(3) * 2;
        }
        data[offset + stat] = (byte) value;
        return value;
    }

    /**
     * Workout of kind 4 or 5. A limit built from age, stat 10 and days since the last race sets
     * four roll ranges that meet end to end, so every roll gets a tier. With limit 45, a roll up
     * to 22 is tier 0, 23 to 70 is tier 2 and 71 to 99 is tier 1, while tier 3 (121 and up) is out
     * of reach.
     */
    private int workoutSession(int kind) {
        int age = getStat(0);
        int reward = -1;
        int base = workoutBase[pickIndex(age, ageBands)];
        int energy = getStat(10);
        int limit = base + energyDelta[pickIndex(energy, energyBands)];
        int lastWork = getStat(23);
        if (lastWork != -1) {
            int startDoy = RaceCalendar.dayOfYear(RaceCalendar.monthOfDay(lastWork), RaceCalendar.dayInMonth(lastWork));
            int today = RaceCalendar.getSelected();
            int gap = RaceCalendar.dayOfYear(RaceCalendar.monthOfDay(today), RaceCalendar.dayInMonth(today)) - startDoy;
            if (gap <= 6) {
                limit += gapBonus[pickIndex(gap, gapBands)];
            }
        }
        // Kind 4 may trim stat 11 while gains go to stat 12; kind 5 swaps the two.
        int statIdx = (kind == 4) ? 11 : 12;
        int roll = rollBetween(1, 100);
        int tier = -1;
        if (roll >= limit + 76) {
            tier = 3;
            reward = 5;
            int extra = rollBetween(-5, -1);
            // The trim applies only while the stat would stay above half of stat 3.
            if (getStat(statIdx) + extra > getStat(3) / 2) {
                adjustStat(extra, statIdx);
            }
        } else if (roll >= limit / 2 + 1 && roll <= limit + 25) {
            tier = 2;
            reward = 4;
            adjustStat(-1, 7);
            adjustStat(1, 10);
            int extra = rollBetween(-3, -1);
            if (getStat(statIdx) + extra > getStat(3) / 2) {
                adjustStat(extra, statIdx);
            }
        } else if (roll >= limit + 26 && roll <= limit + 75) {
            tier = 1;
            reward = 3;
            adjustStat(rollBetween(-3, -1), 7);
            adjustStat(rollBetween(1, 2), 10);
        } else if (roll <= limit / 2) {
            tier = 0;
            // Tier 0 pays 0 only when the limit is 25 or less.
            reward = (limit <= 25) ? 0 : 1;
            adjustStat(rollBetween(-10, -1), 7);
            adjustStat(rollBetween(1, 5), 10);
        }
        // The gaining stat's band picks the pair. Tier 2 with that stat at 50 gives band 0 and the
        // pair (2, 3), so a gain of 2.
        int resultBand = pickIndex(getStat((kind == 4) ? 12 : 11), resultBands);
        int delta = rollBetween(resultTable[tier][resultBand * 2], resultTable[tier][resultBand * 2 + 1]);
        adjustStat(delta, (kind == 4) ? 12 : 11);
        // Injury check through abilityBlock. Returning -1 skips pushHistory but keeps the stat
        // changes.
        if (getStat(7) <= 25) {
            int chance = rollBetween(1, 100);
            int band1 = pickIndex(getStat(7), abilityBands);
            int band2 = pickIndex(chance, abilityTrim);
            if (abilityBlock[band1][band2]) {
                return -1;
            }
        }
        pushHistory(kind, tier);
        return reward;
    }

    /**
     * span is a fifth of the range and must be at least 1, since it is used as a divisor. The
     * first roll picks how many spans to add, 2 for most values, and the second roll adds less
     * than one span. For randomStat(50, 75) the span is 5, and the common case gives 60 to 64.
     */
    public static final int randomStat(int lo, int hi) {
        int span = (hi - lo) / 5;
        int roll = (rng.nextInt() & 0xff) % 100;
        int share;
        if (roll == 0) {
            share = 0;
        } else if (roll < 5) {
            share = span;
        } else if (roll < 95) {
            share = 2 * span;
        } else if (roll < 99) {
            share = 3 * span;
        } else {
            share = 4 * span;
        }
        return share + (lo + (rng.nextInt() & 0xff) % span);
    }

    /**
     * Attaches this object to a record slot and clears raceTier, pending and dayCounter; history
     * and nickname are kept.
     */
    final void bind(byte[] data, int offset) {
        this.data = data;
        this.offset = offset;
        raceTier = 0;
        pending = 0;
        dayCounter = 0;
    }

    /**
     * Writes a new horse into the slot at offset: age 2, sex 0 or 1, random bytes and stats, then
     * ages it. A days value above 0 sets the target age; otherwise the target is 2 to 6.
     */
    static final void initRecord(byte[] data, int offset, int days) {
        if (rng == null) {
            rng = new Random(System.currentTimeMillis());
        }
        for (int idx = 0; idx < 35; idx++) {
            data[offset + idx] = 0;
        }
        int count = (days > 0) ? days : (2 + ((rng.nextInt() & 0xff) % 5));
        data[offset + 0] = 2;
        data[offset + 1] = (byte) ((rng.nextInt() & 255) % 2);
        data[offset + 2] = (byte) ((rng.nextInt() & 255) % 4);
        data[offset + 4] = 0;
        data[offset + 5] = 0;
        data[offset + 6] = 0;
        data[offset + 3] = (byte) randomStat(0, 100);
        data[offset + 7] = (byte) randomStat(50, 75);
        data[offset + 8] = (byte) randomStat(15, 35);
        data[offset + 9] = (byte) randomStat(40, 60);
        data[offset + 10] = (byte) randomStat(30, 40);
        // Style 0 for rolls 0 and 1, 1 for rolls 2 and 3, and 2 for roll 4; a roll of exactly 2
        // also gets the bonus below.
        int roll = (rng.nextInt() & 0xff) % 5;
        data[offset + 13] = (byte) ((roll < 2) ? 0 : ((roll < 4) ? 1 : 2));
        data[offset + 11] = (byte) randomStat(40, 60);
        // Stats 11 and 12 start out summing to 100; the bonus may push the larger one above that.
        data[offset + 12] = (byte) (100 - data[offset + 11]);
        data[offset + 14] = (byte) ((rng.nextInt() & 255) % 10);
        if (roll == 2) {
            data[offset + 9] += 10;
            if (data[offset + 11] > data[offset + 12]) {
                data[offset + 11] += 10;
            } else {
                data[offset + 12] += 10;
            }
        }
        // Four 0xff bytes make the word at 23 read -1, meaning no race yet.
        for (int idx = 0; idx < 4; idx++) {
            data[offset + 23 + idx] = -1;
        }
        // Each advanceDay(true) applies a year of growth and raises byte 0 by one. A days value of
        // 5 gives three calls and age 5.
        if (count > 2) {
            if (templateRecord == null) {
                templateRecord = new HorseRecord();
            }
            templateRecord.bind(data, offset);
            for (int year = 2; year < count; year++) {
                templateRecord.advanceDay(true);
            }
        }
    }

    /**
     * Each first, second and third place adds 5000, 3000 and 1500 to a base of 5000. Stat 3 adds
     * 1000 a point from 41 to 60, 5000 a point from 61 to 80 and 100000 a point above 80, or
     * removes 125 a point below 40. One win with stat 3 at 65 gives 10000 + 20000 + 25000 = 55000,
     * unchanged when stat 8 is 25 and stat 9 is 50.
     */
    public final int getPrice() {
        int base = 5000 + getStat(4) * 5000 + getStat(5) * 3000 + getStat(6) * 1500;
        int rank = getStat(3);
        int value;
        if (rank > 39) {
            int extra = rank - 40;
            if (extra > 20) {
                extra = 20;
            }
            value = base + extra * 1000;
            if (rank > 59) {
                int upper = rank - 60;
                if (upper > 20) {
                    upper = 20;
                }
                value += upper * 5000;
            }
            if (rank > 79) {
                value += (rank - 80) * 100000;
            }
        } else {
            value = base - (40 - rank) * 125;
        }
        int total = value + (getStat(8) - 25) * 150 + (getStat(9) - 50) * 150;
        if (total < 1000) {
            total = 1000;
        }
        return total;
    }

    /**
     * Sums the track stat, stat 7, stat 3 and 100 minus stat 10. It scales by how close byte 14 is
     * to expected (110% on a match, 105% when one off, otherwise 100 minus the gap) and then
     * multiplies by 52. Stats giving 230, with byte 14 at 3 and expected 0, scale by 97% to 223
     * and end at 11596.
     */
    public final int estimatePrize(int track, int expected) {
        int base = data[offset + ((track == 1) ? 12 : 11)] + data[offset + 7] + data[offset + 3] + (100 - data[offset + 10]);
        byte last = data[offset + 14];
        int value;
        if (last == expected) {
            value = base * 110 / 100;
        } else if (last != expected + 1 && last != expected - 1) {
            int diff = expected - last;
            int scale;
            if (diff < 0) {
                scale = 100 + diff;
            } else {
                scale = 100 - diff;
            }
            value = base * scale / 100;
        } else {
            value = base * 105 / 100;
        }
        return value * 13000 / 250;
    }

    /**
     * Stat 8 below 25 gives 50, and each point above 25 adds 2, so 40 gives 80.
     */
    public final int getRating() {
        byte raw = data[offset + 8];
        int rating = 50 + ((raw < 25) ? 0 : ((raw - 25) << 1));
        return rating;
    }

    /**
     * 5% of estimatePrize plus half of stat 8's excess over 25, with that half capped at 25. Stat
     * 8 at 40 and a prize of 11596 give 579 + 7 = 586.
     */
    public final int estimateBonus(int track, int expected) {
        byte raw = data[offset + 8];
        int bonus;
        if (raw > 25) {
            bonus = raw - 25;
            if (bonus > 50) {
                bonus = 50;
            }
        } else {
            bonus = 0;
        }
        return estimatePrize(track, expected) * 5 / 100 + (bonus >> 1);
    }

    /**
     * Acts only once more than a week has passed since lastDay.
     */
    public final void catchUp() {
        if (RaceCalendar.getSelected() > lastDay + 7) {
            for (int weeks = (lastDay - RaceCalendar.getSelected()) / 7; weeks > 0; weeks--) {
                dailyDrift();
            }
        }
    }

    /**
     * advanceDay(true) calls this. It anchors lastDay to today and empties both history arrays.
     */
    public final void resetSession() {
        lastDay = RaceCalendar.getSelected();
        pending = 0;
        for (int idx = 0; idx < historyTypes.length; idx++) {
            historyTypes[idx] = -1;
            historyResults[idx] = -1;
        }
        historyHead = -1;
    }

    /**
     * For the owned horse, the stored history replaces the in-memory one before the session and is
     * saved after it, so sessions see history kept across objects. Rest and race take one day and
     * the others seven. An unknown type returns 0 and leaves the day unchanged, though lastDay is
     * still updated.
     */
    public final int performTraining(int trainType) {
        if (this == OwnerData.getInstance().ownedHorse) {
            loadHistory();
        }
        int result = 0;
        int day = RaceCalendar.getSelected();
        switch (trainType) {
            case 2:
                result = trainerSession();
                day += 7;
                break;
            case 3:
                result = restSession();
                day += 1;
                break;
            case 4:
                result = workoutSession(4);
                day += 7;
                break;
            case 5:
                result = workoutSession(5);
                day += 7;
                break;
            case 6:
                result = vetSession();
                day += 7;
                break;
            case 7:
                result = jockeySession();
                day += 7;
                break;
            case 8:
                result = raceSession();
                day += 1;
                break;
        }
        // lastDay takes the day the session started, before the calendar moves on.
        lastDay = RaceCalendar.getSelected();
        RaceCalendar.setSelected(day);
        if (this == OwnerData.getInstance().ownedHorse) {
            saveHistory();
        }
        return result;
    }

    /**
     * Moves a stat one step, more readily up at low values and down at high ones. Below 60 it
     * moves up always and down every 5th dayCounter; from 60 to 79 it moves every 3rd in either
     * direction; at 80 and above it moves up every 5th and down always. Stat 70 with dayCounter 6
     * moves. No 0 to 100 clamp is applied here.
     */
    private void bumpStat(int index, boolean up) {
        int stat = getStat(index);
        int fire;
        if (stat < 60) {
            if (up) {
                fire = 1;
            } else {
                fire = (dayCounter % 5 == 0) ? 1 : 0;
            }
        } else if (stat < 80) {
            fire = (dayCounter % 3 == 0) ? 1 : 0;
        } else if (up) {
            fire = (dayCounter % 5 == 0) ? 1 : 0;
        } else {
            fire = 1;
        }
        if (fire != 0) {
            if (up) {
                data[offset + index]++;
            } else {
                data[offset + index]--;
            }
        }
    }

    /**
     * One drift step: stat 7 tends up and stat 10 down, and stats 9, 11 and 12 join once
     * dayCounter exceeds 2.
     */
    private void dailyDrift() {
        bumpStat(7, true);
        if (dayCounter > 2) {
            bumpStat(9, false);
        }
        bumpStat(10, false);
        if (dayCounter > 2) {
            bumpStat(11, false);
            bumpStat(12, false);
        }
    }
    
    /**
     * True when the stat is above twice stat 3 while stat 3 is under 50, the same line at which
     * adjustStat caps.
     */
    private boolean isOverTrained(int stat) {
        if (getStat(3) < 50 && getStat(stat) > getStat(3) * 2) {
                return true;
            }  
        return false;
    }

    private int raceSession() {
        int lastWork = readWord(offset + 23);
        pushHistory(8, 0);
        // Word 23 equals today only when applyWorkout stamped a race today, and lastDay must also
        // differ from today. The roll changes stat 8, and its sign picks the outcome: positive
        // gives 4, zero gives 3 and negative gives 1.
        if (lastWork == RaceCalendar.getSelected() && lastDay != RaceCalendar.getSelected()) {
            int band = pickIndex(getStat(8), raceBands);
            int roll = rollBetween(raceTable[raceTier][band * 2], raceTable[raceTier][band * 2 + 1]);
            adjustStat(roll, 8);
            if (roll > 0) return 4;
            if (roll == 0) return 3;
            return 1;
        }
        if (getHistoryType(0) == 7  || getHistoryType(0) == 4  || getHistoryType(0) == 5) {
            int prev = getHistoryResult(0);
            int band = pickIndex(getStat(8), gapBandsB);
            int roll = rollBetween(gapTable[prev][band * 2], gapTable[prev][band * 2 + 1]);
            adjustStat(roll, 8);
            if (roll > 0) return 4;
            if (roll == 0) return 3;
            return 1;
        }
        // When neither branch is taken, stat 8 is left alone and the outcome is 3.
        return 3;
    }

    /**
     * Rest changes no stats. It records type 3 and returns -1 on a roll up to 30 with stat 7 at 5
     * or less, or on a roll up to 10 with stat 7 at 20 or less.
     */
    private int restSession() {
        pushHistory(3, 0);
        int roll = rollBetween(1, 100);
        int fatigue = getStat(7);
        if (roll <= 30 && fatigue <= 5) {
            return -1;
        }
        if (roll <= 10 && fatigue <= 20) {
            return -1;
        }
        return 3;
    }

    public final boolean isFit() {
        catchUp();
        return data[offset + 7] < 50;
    }

    /**
     * Records a finished race. The races-run counter and word 31 grow, the place updates the place
     * counts and raceTier, and bonus is added to words 15 and 19. workoutSession then runs with
     * kind 5 after kind 0 and kind 4 otherwise. With top 10, place 9 gives raceTier 5.
     */
    public final void applyWorkout(int kind, int place, int bonus, int extra, int top) {
        writeWord(offset + 27, getStat(27) + 1);
        writeWord(offset + 31, getStat(31) + extra);
        switch (place) {
            case 1:
                int excel = (kind == 0) ? 11 : 12;
                // Written directly, so adjustStat's clamp and cap do not apply to this win bonus.
                data[offset + excel]++;
                setStat(4, getStat(4) + 1);
                raceTier = 0;
                break;
            case 2:
                setStat(5, getStat(5) + 1);
                raceTier = 1;
                break;
            case 3:
                setStat(6, getStat(6) + 1);
                raceTier = 2;
                break;
            default:
                if (place == top) {
                    raceTier = 6;
                } else if (place == top - 1) {
                    raceTier = 5;
                } else if (place == top - 2) {
                    raceTier = 4;
                } else {
                    raceTier = 3;
                }
                break;
        }
        if (bonus > 0) {
            int stat15 = readWord(offset + 15) + bonus;
            writeWord(offset + 15, stat15);
            int stat19 = readWord(offset + 19) + bonus;
            writeWord(offset + 19, stat19);
        }
        // Placing worse than sixth nudges stat 10 up and stat 8 down through bumpStat.
        if (place > 6) {
            bumpStat(10, true);
            bumpStat(8, false);
        }
        workoutSession((kind == 0) ? 5 : 4);
        // Stamped after workoutSession, so its gap bonus measures from the previous race;
        // raceSession later matches this word against the selected day.
        writeWord(offset + 23, RaceCalendar.getSelected());
    }

    /**
     * With worked true it applies a year of growth and resets the session. Stat 8 gains 5; before
     * age 4 stats 9 and 7 gain 10, otherwise they gain 5 each and the larger of 11 and 12 also
     * gains 5. With worked false it runs catchUp instead.
     */
    public final void advanceDay(boolean worked) {
        if (worked) {
            byte first = data[offset + 0];
            data[offset + 8] += 5;
            if (first < 4) {
                data[offset + 9] += 10;
                data[offset + 7] += 10;
            } else {
                data[offset + 9] += 5;
                data[offset + 7] += 5;
                if (data[offset + 11] > data[offset + 12]) {
                    data[offset + 11] += 5;
                } else {
                    data[offset + 12] += 5;
                }
            }
            writeWord(offset + 27, readWord(offset + 27) + (rng.nextInt() & 0xff) % 10);
            resetSession();
        } else {
            catchUp();
        }
        // Age 5 turns sex 1 into 3 and any other code into 2, which getSex shows as FILLY becoming
        // MARE and COLT becoming HORSE.
        byte day = ++data[offset + 0];
        if (day == 5) {
            if (data[offset + 1] == 1) {
                data[offset + 1] = 3;
            } else {
                data[offset + 1] = 2;
            }
        }
        // Stat 7 gains 3 while under age 7 and loses 20 from age 7 on.
        if (day < 7) {
            data[offset + 7] += 3;
        } else {
            data[offset + 7] -= 20;
        }
        // Stat 3 loses 20 at ages 7 and 8 and 30 each year after, never going below 0; 50 at age 7
        // becomes 30, then 10 at age 8.
        if (day == 7 || day == 8) {
            int level = getStat(3);
            level -= 20;
            if (level < 0) {
                level = 0;
            }
            setStat(3, level);
        } else if (day > 8) {
            int level = getStat(3);
            level -= 30;
            if (level < 0) {
                level = 0;
            }
            setStat(3, level);
        }
        // Stats 11 and 12 are then capped at twice stat 3 whatever stat 3 is, unlike adjustStat,
        // which caps only while stat 3 is below 50.
        int level = getStat(3);
        if (getStat(12) > level * 2) {
            setStat(12, level * 2);
        }
        if (getStat(11) > level * 2) {
            setStat(11, level * 2);
        }
        // Clears the last race day to -1 and word 31 to 0 for the new year.
        writeWord(offset + 23, -1);
        writeWord(offset + 31, 0);
    }

    public final int getOffset() {
        return offset;
    }

    /**
     * An unnamed horse other than the owned one takes slot offset / 35 of horseNames; the owned
     * horse returns its nickname, which stays null until set.
     */
    public final String getNickname() {
        if (nickname == null && OwnerData.getInstance().ownedHorse != this) {
            int start = offset / 35 * 11;
            return horseNames.substring(start, start + 11).trim();
        }
         
        return nickname;
    }

    /**
     * Ignored for any horse but the owned one; the name is stored trimmed.
     */
    public final void setNickname(String name) {
        if (OwnerData.getInstance().ownedHorse == this) {
            if (name != null) {
                nickname = name.trim();
            } else {
                nickname = null;
            }
        }
    }

    /**
     * Indexes 15, 19, 23, 27 and 31 read 4-byte words; any other index reads one byte as 0 to 255.
     */
    public final int getStat(int index) {
        if (index == 15) {
            return readWord(offset + 15);
        }
        if (index == 19) {
            return readWord(offset + 19);
        }
        if (index == 23) {
            return readWord(offset + 23);
        }
        if (index == 27) {
            return readWord(offset + 27);
        }
        if (index == 31) {
            return readWord(offset + 31);
        }
        return data[offset + index] & 0xff;
    }

    public final void setStat(int index, int value) {
        if (index == 15) {
            writeWord(offset + 15, value);
            return;
        }
        if (index == 19) {
            writeWord(offset + 19, value);
            return;
        }
        if (index == 23) {
            writeWord(offset + 23, value);
            return;
        }
        if (index == 27) {
            writeWord(offset + 27, value);
            return;
        }
        if (index == 31) {
            writeWord(offset + 31, value);
            return;
        }
        // Byte stats above 255 are stored as 255. Values below 0 are not raised, so -1 is stored
        // as 0xff and reads back as 255.
        if (value > 255) {
            value = 255;
        }
        data[offset + index] = (byte) value;
    }

    public final String getSex() {
        switch (getStat(1)) {
            case 0:
                return "COLT";
            case 1:
                return "FILLY";
            case 2:
                return "HORSE";
            case 3:
                return "MARE";
            default:
                return "";
        }
    }

    public final String getRunningStyle() {
        switch (getStat(13)) {
            case 0:
                return "FRONT RUNNER";
            case 1:
                return "STALKER";
            case 2:
                return "CLOSER";
            default:
                return "";
        }
    }

    /**
     * Big-endian: the bytes 00 00 01 2C read as 300, and four 0xff bytes read as -1.
     */
    private final int readWord(int pos) {
        int value = 0;
        for (int idx = 0; idx < 4; idx++) {
            value = value << 8 | data[pos + idx] & 0xff;
        }
        return value;
    }

    /**
     * Inverse of readWord, most significant byte first.
     */
    private final void writeWord(int pos, int value) {
        data[pos] = (byte)(value >>> 24 & 0xff);
        data[pos + 1] = (byte)(value >>> 16 & 0xff);
        data[pos + 2] = (byte)(value >>> 8 & 0xff);
        data[pos + 3] = (byte)(value & 0xff);
    }

    /**
     * Writes the full state for readFrom, which reads the same fields in the same order; history
     * is not included.
     */
    final void writeTo(DataOutputStream out) throws IOException {
        out.write(data, offset, 35);
        // A horse not named yet is written with an empty name, which readFrom turns back to null.
        out.writeUTF(nickname == null ? "" : nickname);
        out.writeInt(raceTier);
        out.writeInt(pending);
        out.writeInt(dayCounter);
    }

    /**
     * Gives the object its own 35-byte array, detaching it from any shared slot.
     */
    final void readFrom(DataInputStream in) throws IOException {
        offset = 0;
        data = new byte[35];
        in.read(data);
        nickname = in.readUTF();
        if (nickname.length() == 0) nickname = null;
        raceTier = in.readInt();
        pending = in.readInt();
        dayCounter = in.readInt();
    }

    /**
     * Writes the name first and then the 35 bytes. This order differs from writeTo, so only
     * readSave can read it.
     */
    public final void writeSave(DataOutputStream out) throws IOException {
        out.writeUTF(nickname == null ? "" : nickname);
        out.write(data, offset, 35);
    }

    public final void readSave(DataInputStream in) throws IOException {
        data = new byte[35];
        offset = 0;
        nickname = in.readUTF();
        int read;
        // Loops because read may return fewer bytes than asked; reaching the end of the stream
        // throws.
        for (int pos = offset; pos < 35; pos += read) {
            read = in.read(data, pos, 35 - pos);
            if (read == -1) {
                throw new IOException("No bytes left in Stream");
            }
        }
    }

    /**
     * Overwrites the record with id getNextRecordID() - 1, taken as the latest, or adds the first
     * one; any failure is ignored.
     */
    private void saveAbility() {
        try {
            RecordStore store = RecordStore.openRecordStore("ability", true);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeUTF(abilityGrade());
            out.flush();
            byte[] bytes = buffer.toByteArray();
            buffer.close();
            if (store.getNumRecords() > 0) {
                store.setRecord(store.getNextRecordID() - 1, bytes, 0, bytes.length);
            } else {
                store.addRecord(bytes, 0, bytes.length);
            }
            store.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    /**
     * Stat 3 above 70 is Great, 31 to 70 is Good and anything lower is Average, so 70 is Good.
     */
    private String abilityGrade() {
        int level = getStat(3);
        if (level > 70) {
            return "Great";
        }
        if (level > 30) {
            return "Good";
        }
        return "Average";
    }

    /**
     * Returns the stored grade for the owned horse. Only when none can be read is the current
     * grade saved and returned, so a stored grade is not recomputed when stat 3 changes.
     */
    private String readAbility() {
        String text = null;
        try {
            RecordStore store = RecordStore.openRecordStore("ability", false);
            if (store.getNumRecords() > 0) {
                byte[] record = store.getRecord(store.getNextRecordID() - 1);
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
                text = stream.readUTF();
                stream.close();
            }
            store.closeRecordStore();
        } catch (Exception ignored) {
        }
        if (text == null) {
            saveAbility();
            return abilityGrade();
        }
        return text;
    }

    /**
     * Writes five type and result pairs and then historyHead, 44 bytes in all, in the order
     * loadHistory reads them. On any failure the whole store is deleted.
     */
    private void saveHistory() {
        try {
            RecordStore store = RecordStore.openRecordStore("trainHistory", true);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            for (int idx = 0; idx < historyTypes.length; idx++) {
                out.writeInt(historyTypes[idx]);
                out.writeInt(historyResults[idx]);
            }
            out.writeInt(historyHead);
            out.flush();
            byte[] bytes = buffer.toByteArray();
            buffer.close();
            if (store.getNumRecords() > 0) {
                store.setRecord(store.getNextRecordID() - 1, bytes, 0, bytes.length);
            } else {
                store.addRecord(bytes, 0, bytes.length);
            }
            store.closeRecordStore();
        } catch (Exception ignored) {
            try {
                RecordStore.deleteRecordStore("trainHistory");
            } catch (Exception ignoredAgain) {
            }
        }
    }

    /**
     * The owned horse's text comes from the ability store; other horses' text comes straight from
     * stat 3.
     */
    public final String getMoodText() {
        if (OwnerData.getInstance().ownedHorse == this) {
            return readAbility();
        }
        return abilityGrade();
    }

    /**
     * A missing store throws and is ignored, keeping the in-memory history.
     */
    private void loadHistory() {
        try {
            RecordStore store = RecordStore.openRecordStore("trainHistory", false);
            if (store.getNumRecords() > 0) {
                byte[] record = store.getRecord(store.getNextRecordID() - 1);
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
                for (int idx = 0; idx < historyTypes.length; idx++) {
                    historyTypes[idx] = stream.readInt();
                    historyResults[idx] = stream.readInt();
                }
                historyHead = stream.readInt();
                stream.close();
            }
            store.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    /**
     * Maps a session's outcome to a portrait path in lines[0] and a quote in lines[1].
     * Combinations with no quote set get an "ACK" line with the trainer_mad portrait.
     */
    public final String[] buildMessage(int trainType, int result) {
        String[] lines = new String[2];
        resultSwitch: switch (result) {
            case -1:
      /** TERRIBLE **/ if (trainType == 6) {
                lines[0] = "/vet_mad.png"; 
                lines[1] = pickMessage(vetMadMessagesB);
            } else {
                lines[0] = "/trainer_sad.png";
                lines[1] = pickMessage(terribleMessages);
            }
                break;
            case 0:

                switch (trainType) {
                    case 2:
        /** MAD **/ lines[0] = "/trainer_mad.png";
                        lines[1] = pickMessage(vetMadMessages);
                        break;
                    case 4:
                    case 5:
        /** MAD **/ lines[0] = "/trainer_mad.png";
                        lines[1] = pickMessage(trainerMadMessages);
                        break;
                    case 6:
        /** MAD **/ lines[0] = "/vet_mad.png";
                        lines[1] = pickMessage(vetSadMessages);
                        break;
                    case 7:
        /** MAD **/ lines[0] = "/trainer_mad.png";
                        lines[1] = pickMessage(trainerMadMessagesB);
                        break;
                    default:
        /** MAD **/ lines[0] = "/trainer_mad.png";
                        lines[1] = "ACK train type: " + trainType + " undefined for RESULT_MAD";
                        break;
                }
                break;
            case 1:

                switch (trainType) {
                    case 2:
        /** SAD **/ lines[0] = "/trainer_sad.png";
                        lines[1] = pickMessage(sadMessagesB);
                        break;
                    case 4:
                    case 5:
        /** SAD **/ lines[0] = "/trainer_sad.png";
                        lines[1] = pickMessage(sadMessages);
                        break;
                    case 6:
        /** SAD **/ lines[0] = "/vet_sad.png";
                        lines[1] = pickMessage(vetSadMessagesB);
                        break;
                    case 7:
        /** SAD **/ lines[0] = "/trainer_sad.png";
                        lines[1] = pickMessage(sadMessagesC);
                        break;
                    default:
        /** MAD **/ lines[0] = "/trainer_mad.png";
                        lines[1] = "ACK train type: " + trainType + " undefined for RESULT_SAD";
                        break;
                }
                break;
            case 2:

                switch (trainType) {

                    case 2:
        /** SERIOUS **/ lines[0] = "/trainer_serious.png";
                        lines[1] = pickMessage(seriousMessages);
                        break;
                    case 6:
        /** SERIOUS **/ lines[0] = "/vet_sad.png";
                        lines[1] = pickMessage(vetSadMessagesB);
                        break;
                    case 7:
        /** SERIOUS **/ lines[0] = "/trainer_serious.png";
                        lines[1] = pickMessage(seriousMessagesB);
                        break;
                    default:
        /** MAD **/ lines[0] = "/trainer_mad.png";
                        lines[1] = "ACK train type: " + trainType + " undefined for RESULT_MAD";
                        break;
                }
                break;
            case 3:

                switch (trainType) {

                    case 2:
        /** INDIFFERENT **/ lines[0] = "/trainer_indiff.png";
                        lines[1] = pickMessage(indiffMessagesB);
                        break;
                    case 4:
                    case 5:
        /** INDIFFERENT **/ lines[0] = "/trainer_indiff.png";
                        lines[1] = pickMessage(indiffMessages);
                        break;
                    case 6:
        /** INDIFFERENT **/ lines[0] = "/vet_happy.png";
                        lines[1] = pickMessage(vetHappyMessages);
                        break;
                    default:
        /** MAD **/ lines[0] = "/trainer_mad.png";
                        lines[1] = "ACK train type: " + trainType + " undefined for RESULT_MAD";
                        break;
                }
                break;
            case 4:

                switch (trainType) {

                    case 2:
        /** HAPPY **/ lines[0] = "/trainer_happy.png";
                        lines[1] = pickMessage(happyMessagesB);
                        break;
                    case 4:
                    case 5:
        /** HAPPY **/ lines[0] = "/trainer_happy.png";
                        lines[1] = pickMessage(happyMessages);
                        break;
                    case 6:
        /** HAPPY **/ lines[0] = "/vet_happy.png";
                        lines[1] = pickMessage(vetHappyMessagesB);
                        break;
                    case 7:
        /** HAPPY **/ lines[0] = "/trainer_happy.png";
                        lines[1] = pickMessage(happyMessagesC);
                        break;
                    default:
        /** MAD **/ lines[0] = "/trainer_mad.png";
                        lines[1] = "ACK train type: " + trainType + " undefined for RESULT_MAD";
                        break;
                }
                break;
            case 5:

                // Only type 2 reaches the lines after this switch; the other types leave
                // resultSwitch directly.
                switch (trainType) {                    
                    case 2:
                        break;
                    case 4:
                    case 5:
        /** ECSTATIC **/ lines[0] = "/trainer_ecstatic.png";
                        lines[1] = pickMessage(ecstaticMessages);
                        break resultSwitch;
                    case 6:
        /** ECSTATIC **/ lines[0] = "/vet_relief.png";
                        lines[1] = pickMessage(vetReliefMessages);
                        break resultSwitch;
                    case 7:
        /** ECSTATIC **/ lines[0] = "/trainer_ecstatic.png";
                        lines[1] = pickMessage(ecstaticMessagesC);
                        break resultSwitch;
                    default:
        /** MAD **/ lines[0] = "/trainer_mad.png";
                        lines[1] = "ACK train type: " + trainType + " undefined for RESULT_MAD";
                        break resultSwitch;
                }
                // Trainer result 5, after which control falls into the empty default.
                lines[0] = "/trainer_ecstatic.png";
                lines[1] = pickMessage(ecstaticMessagesB);
            default:
        }   
        // Every vet message gets a second sentence, chosen by whether stat 7 is below 40.
        if (trainType == 6) {
                        if (this.getStat(7) < 40) {
                            lines[1] = lines[1] + "  " + pickMessage(vetFollowUpMessages);
                        } else {
                            lines[1] = lines[1] + "  " + pickMessage(vetRecoveryMessages);
                        }
                    }
        return lines;
    }
}
