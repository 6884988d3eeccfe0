/*
 * Builds a fixed catalogue of voice announcement ids and the Russian text spoken for each, plus
 * lookups over it. The hand-written GROUPS table is the single source: the static initializer
 * flattens it into the TEXT map (id to text) and the GROUP map (id to group title), both keeping
 * table order. The known and core methods query TEXT, core also consults EXTRA, and coreCount
 * reuses core over every key. All state is static and filled once during class initialization, so
 * callers may query it right away without any setup call.
 */
package space.maps;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The announcement vocabulary of the «Русский» voice: each announcement id with the text it speaks.
 * Two kinds of id exist:
 * <ul>
 *   <li><b>content words</b> — concatenated to speak a number or a distance.</li>
 *   <li><b>notification events</b> — one complete phrase per cue («MobileCamera» = «впереди может
 *       быть мобильная засада. Будьте внимательны.»).</li>
 * </ul>
 */
public final class VoiceKeys {

    /**
     * Private and empty so the class cannot be instantiated; every member is static and reached
     * through the class name.
     */
    private VoiceKeys() {
    }

    /** Empty text: the id is spoken as nothing. */
    public static final String SILENCE = "";

    /** Marker text for a beep instead of speech. */
    public static final String BEEP = "@beep";

    /** Groups of ids; each row starts with the group title, followed by id/text pairs. */
    public static final String[][] GROUPS = {
            {"Числа",
                    "1", "один", "2", "два", "3", "три", "4", "четыре", "5", "пять",
                    "6", "шесть", "7", "семь", "8", "восемь", "9", "девять", "10", "десять",
                    "11", "одиннадцать", "12", "двенадцать", "13", "тринадцать", "14", "четырнадцать",
                    "15", "пятнадцать", "16", "шестнадцать", "17", "семнадцать", "18", "восемнадцать",
                    "19", "девятнадцать", "20", "двадцать", "30", "тридцать", "40", "сорок",
                    "50", "пятьдесят", "60", "шестьдесят", "70", "семьдесят", "80", "восемьдесят",
                    "90", "девяносто", "100", "сто", "200", "двести", "300", "триста", "400", "четыреста",
                    "500", "пятьсот", "600", "шестьсот", "700", "семьсот", "800", "восемьсот",
                    "900", "девятьсот", "OneAndHalf", "полтора",},

            {"Порядковые (съезд)",
                    "1st", "первый", "2nd", "второй", "3rd", "третий", "4th", "четвертый", "5th", "пятый",
                    "6th", "шестой", "7th", "седьмой", "8th", "восьмой", "9th", "девятый", "10th", "десятый",
                    "11th", "одиннадцатый", "12th", "двенадцатый",},

            {"Расстояния",
                    "Meter", "метр", "Meters", "метров", "Meters2_4", "метра",
                    "Kilometer", "километр", "Kilometers", "километров", "Kilometers2_4", "километра",},

            {"Связки",
                    "Over", "через", "Then", "а затем", "Ahead", "", "Attention", "внимание",},

            {"Манёвры",
                    "TurnLeft", "поверните налево",
                    "TurnRight", "поверните направо",
                    "HardTurnLeft", "резкий поворот налево",
                    "HardTurnRight", "резкий поворот направо",
                    "TakeLeft", "держитесь левее",
                    "TakeRight", "держитесь правее",
                    "LeftTurn", "поворот налево",
                    "RightTurn", "поворот направо",
                    "TurnBack", "развернитесь",
                    "Forward", "прямо",
                    "ContinueStraight", "продолжайте движение прямо",
                    "Exit", "съезд",
                    "InCircularMovement", "круговое движение",
                    "BoardFerry", "паромная переправа",},

            {"Съезды с кольца",
                    "AtFirstExit", "на первом съезде",
                    "AtSecondExit", "на втором съезде",
                    "AtThirdExit", "на третьем съезде",
                    "AtFourthExit", "на четвертом съезде",
                    "AtFifthExit", "на пятом съезде",},

            {"Полосы",
                    "TakeLeftLane", "держитесь левой полосы",
                    "TakeLeftLanes", "держитесь левых полос",
                    "TakeMiddleLane", "держитесь средней полосы",
                    "TakeMiddleLanes", "держитесь средних полос",
                    "TakeRightLane", "держитесь правой полосы",
                    "TakeRightLanes", "держитесь правых полос",
                    "TakeSecondLeftLane", "держитесь второй левой полосы",
                    "TakeSecondRightLane", "держитесь второй правой полосы",
                    "TakeThirdLeftLane", "держитесь третьей левой полосы",
                    "TakeThirdRightLane", "держитесь третьей правой полосы",
                    "TakeTwoLeftLanes", "держитесь двух левых полос",
                    "TakeTwoRightLanes", "держитесь двух правых полос",
                    "TakeThreeLeftLanes", "держитесь трёх левых полос",
                    "TakeThreeRightLanes", "держитесь трёх правых полос",
                    "AtLeft", "в левом",
                    "AtMiddle", "в среднем",
                    "AtRight", "в правом",
                    "AndMiddle", "и среднем",
                    "AndRight", "и правом",
                    "Row", "ряду",},

            {"Ориентиры",
                    "LandmarkBeforeBridge", "перед мостом",
                    "LandmarkAfterBridge", "после моста",
                    "LandmarkToBridge", "на мост",
                    "LandmarkBeforeTunnel", "перед тоннелем",
                    "LandmarkAfterTunnel", "после тоннеля",
                    "LandmarkIntoTunnel", "в тоннель",
                    "LandmarkBeforeTrafficLights", "перед светофором",
                    "LandmarkAtTrafficLights", "на светофоре",
                    "LandmarkIntoCourtyard", "во двор",
                    "LandmarkToFrontageRoad", "на дублёр",},

            {"Камеры",
                    "SpeedCamera", "впереди камера",
                    "CameraInBack", "в спину",
                    "CameraInBothDirections", "в оба направления",
                    "LaneCamera", "впереди камера на полосу",
                    "RoadMarkingCamera", "впереди камера на разметку",
                    "CrossRoadCamera", "впереди камера контроля перекрёстка",
                    "ForbiddenStopCamera", "впереди камера на остановку",
                    "TrafficCamera", "впереди камера контроля ПДД",
                    "MobileCamera", "впереди может быть мобильная засада. Будьте внимательны.",
                    "PolicePatrol", "впереди полиция",
                    "SpeedLimitAhead", "впереди ограничение скорости",},

            {"Скорость (камера на …)",
                    "Speed30", "на тридцать",
                    "Speed40", "на сорок",
                    "Speed50", "на пятьдесят",
                    "Speed60", "на шестьдесят",
                    "Speed70", "на семьдесят",
                    "Speed80", "на восемьдесят",
                    "Speed90", "на девяносто",
                    "Speed100", "на сто",
                    "Speed110", "на сто десять",
                    "Speed120", "на сто двадцать",
                    "Speed130", "на сто тридцать",},

            {"Предупреждения",
                    "Danger", BEEP,
                    "Accident", "авария",
                    "Reconstruction", "дорожные работы",
                    "DangerousRoads", "впереди опасный участок",
                    "DangerCrossroadAhead", "впереди аварийно-опасный перекрёсток",
                    "OvertakingDanger", "впереди опасный участок для обгона",
                    "PedestriansAhead", "внимательнее, могут быть пешеходы",
                    "SchoolAhead", "будьте внимательны, рядом школа",
                    "Crosswalk", "пешеходный переход",
                    "SpeedBumpAhead", "впереди лежачий полицейский",
                    "SeveralSpeedBumpsAhead", "впереди несколько лежачих полицейских",
                    "RailwayCrossingAhead", "впереди железнодорожный переезд",
                    "TollRoadAhead", "впереди платная дорога",},

            {"Маршрут",
                    "Begin", "поехали",
                    "RouteCalculated", "маршрут построен",
                    "RouteRecalculated", "маршрут перестроен",
                    "RouteUpdatedToTollRoad", "маршрут перестроен. На новом маршруте есть платная дорога",
                    "FasterRouteAvailable", "найден более быстрый маршрут",
                    "RouteLost", "вы ушли с маршрута",
                    "RouteReturn", "вы вернулись на маршрут",
                    "RouteViaPoint", "вы приехали в промежуточную точку",
                    "RouteWillFinish", "до конца маршрута",
                    "RouteFinished", "вы приехали",
                    "ParkingRouteCalculated", "найден маршрут для парковки",
                    "ParkingRouteAvailable", "найден маршрут для парковки",},

            {"Пешеход",
                    "WalkStraight", "идите прямо",
                    "Stairs", "пройдите по лестнице",
                    "StairsUp", "поднимитесь по лестнице",
                    "StairsDown", "спуститесь по лестнице",
                    "IntoOverpass", "поднимитесь в надземный переход",
                    "IntoUnderpass", "спуститесь в подземный переход",
                    "OutOfOverpass", "спуститесь из надземного перехода",
                    "OutOfUnderpass", "поднимитесь из подземного перехода",
                    "PedestrianRouteFinished", "вы на месте",
                    "PedestrianWaypointPassed", "вы в промежуточной точке",},
    };

    /** Every id → its text, in catalogue order. */
    public static final Map<String, String> TEXT = new LinkedHashMap<>();
    /** id → the title of the group it is listed under. */
    public static final Map<String, String> GROUP = new LinkedHashMap<>();

    static {
        // Static initializers run in textual order, so GROUPS, TEXT and GROUP already hold their
        // values here. Moving this block above the map declarations would not compile, because it
        // would use those fields before they are declared. Each row is read in order, so TEXT
        // iterates numbers first and pedestrian phrases last.
        for (String[] group : GROUPS) {
            // Starting at 1 skips the group title in slot 0, and stepping by 2 visits each id with
            // its text right after it. The i + 1 < length bound stops before an unpaired trailing
            // element, so a row with an odd number of entries after its title silently drops its
            // last id instead of throwing. Example: the «Связки» row has 9 elements, so i takes
            // the values 1, 3, 5 and 7, which covers the pairs Over, Then, Ahead and Attention.
            // The trailing commas in the initializers add no elements.
            for (int i = 1; i + 1 < group.length; i += 2) {
                // If the same id appeared in two rows, the later text would replace the earlier
                // one. Because a LinkedHashMap keeps an entry's original position when its value
                // is replaced, the id would stay where it was first listed. Example:
                // TEXT.get("Danger") is the BEEP marker "@beep" rather than speech.
                TEXT.put(group[i], group[i + 1]);
                // Filled in step with TEXT, so both maps always hold the same key set in the same
                // order. A repeated id would end up under the title of the last row that lists it.
                GROUP.put(group[i], group[0]);
            }
        }
    }

    /** Known ids that are left out of the core set. */
    public static final String[] EXTRA = {
            "Attention", "SpeedBumpAhead", "SeveralSpeedBumpsAhead", "RailwayCrossingAhead",
            "ParkingRouteAvailable",
    };

    /** Whether the id is in the catalogue. */
    public static boolean known(String key) {
        // An exact, case-sensitive match against the catalogue ids. For example, "1st" is known
        // but "1St" is not. A null key returns false, because no id in the catalogue is null.
        return TEXT.containsKey(key);
    }

    /** Whether the id is in the catalogue and not one of {@link #EXTRA}. */
    public static boolean core(String key) {
        // The TEXT check comes first and short-circuits, so unknown ids and null never reach the
        // EXTRA scan. EXTRA is wrapped into a fixed-size list on each call and searched linearly
        // with equals. That is cheap for five entries, but it costs one scan per call, which
        // matters inside coreCount. Example: "Attention" is known but not core, while "Over" is
        // both.
        return TEXT.containsKey(key) && !java.util.Arrays.asList(EXTRA).contains(key);
    }

    /** Number of core ids in the catalogue. */
    public static int coreCount() {
        // Counted fresh on every call rather than cached. Because the maps are public and mutable,
        // the count reflects any later changes made to TEXT.
        int n = 0;
        // Iterates the catalogue in table order. Each EXTRA id also appears in TEXT, so each one
        // lowers the result by one compared with TEXT.size().
        for (String k : TEXT.keySet()) {
            // Going through core re-checks containsKey for each key, which is always true here, so
            // the count effectively equals TEXT.size() minus the EXTRA ids present in TEXT.
            if (core(k)) n++;
        }
        // With the table as listed, the 13 groups hold 37, 12, 6, 4, 14, 5, 20, 10, 11, 11, 13, 12
        // and 10 ids, which is 165 in all. The 5 EXTRA ids are removed from that, so this returns
        // 160.
        return n;
    }
}
