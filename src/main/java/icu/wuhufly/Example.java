package icu.wuhufly;

import org.apache.flink.streaming.api.datastream.KeyedStream;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.util.Collector;

/**
 * Example job: reads text lines from a socket, keys each line by its first word and runs both
 * handlers on it.
 * Arguments: host and port, default localhost 9999.
 */
public class Example {

    /**
     * Key of a line: its first word.
     */
    static String firstWord(String line) {
        return line.split(" ")[0];
    }

    /**
     * Counts the lines of each key and emits "key count".
     */
    static class CountHandler extends RealTimeAccumulateHandler<String,String> {
        @Override
        void handlerDetail(String in, Context context, Collector<String> collector) {
            try {
                int current = count.value() == null ? 1 : count.value() + 1;
                count.update(current);
                collector.collect(firstWord(in) + " " + current);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * "key seconds text" emits text after the given seconds, replacing a pending timer;
     * "key cancel" cancels the pending timer.
     */
    static class TimerHandler extends TimeTriggerHandler<String> {
        @Override
        void handlerDetail(String in, Context context, Collector<String> collector) {
            String[] words = in.split(" ", 3);
            try {
                if (words.length == 2 && "cancel".equals(words[1])) {
                    cancelTimer(context);
                } else if (words.length == 3) {
                    registerTimer(context, Long.valueOf(words[1]), words[2]);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment();
        KeyedStream<String, String> lines = env.socketTextStream(
                args.length > 0 ? args[0] : "localhost", args.length > 1 ? Integer.parseInt(args[1]) : 9999)
                .keyBy(Example::firstWord);
        lines.process(new CountHandler()).print();
        lines.process(new TimerHandler()).print();
        env.execute("Example");
    }
}
