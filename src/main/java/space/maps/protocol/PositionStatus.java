package space.maps.protocol;

import java.util.Locale;

/** Строки состояния о точках телефона. */
public final class PositionStatus {
    private PositionStatus() {}

    /** Extra «networkLocationType» сетевой точки: 1 Wi-Fi, 2 соты, 0 неизвестно. */
    public static int networkKind(Object extra) {
        return "wifi".equals(extra) ? 1 : "cell".equals(extra) ? 2 : 0;
    }

    /** Строка под «Bluetooth · подключено»: что сейчас уходит на ГУ. */
    public static String text(PositionPipeline.Sample current, PositionPipeline.Sample lastKnown, long now) {
        if (current != null)
            return String.format(Locale.ROOT, "Передаётся точка: ±%.0f м, возраст %.1f с",
                    current.accuracy, (now - current.elapsed) / 1000.0);
        if (lastKnown != null)
            return String.format(Locale.ROOT, "Нет свежей точки: последняя пришла %d с назад",
                    (now - lastKnown.elapsed) / 1000L);
        return "Координат от телефона ещё не было";
    }
}
