package icu.wuhufly;

import java.io.IOException;

import org.apache.flink.api.common.state.ValueState;
import org.apache.flink.api.common.state.ValueStateDescriptor;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.streaming.api.functions.ProcessFunction;
import org.apache.flink.util.Collector;

/**
 * 时间定时器抽象类，可输入自定义参数
 * @param <IN> 执行流中的输入
 */
public abstract class TimeTriggerHandler<IN> extends ProcessFunction<IN,String> {

    /**
     * 触发时间
     */
    ValueState<Long> time = null;

    /**
     * 输出结果
     */
    ValueState<String> result = null;


    /**
     * 定时器触发时执行的操作
     * @param timestamp 定时器触发的时间
     * @param ctx 定时器上下文
     * @param out Flink 流中的一个对象
     * @throws Exception 报错
     */
    @Override
    public void onTimer(long timestamp, OnTimerContext ctx, Collector<String> out) throws Exception {
        // Emits whatever result was last stored for this key, then clears the state so
        // isTimerEmpty is true again.
        out.collect(result.value());
        time.clear();
        result.clear();
    }

    /**
     * 初始化状态
     * @param parameters flink运行时参数
     * @throws Exception 报错
     */
    @Override
    public void open(Configuration parameters) throws Exception {
        time = getRuntimeContext().getState(new ValueStateDescriptor("time",Long.class));
        result = getRuntimeContext().getState(new ValueStateDescriptor("result", String.class));
    }

    @Override
    public void close() throws Exception {
        super.close();
    }

    /**
     * 核心方法
     * @param in 输入对象
     * @param context flink执行上下文
     * @param collector flink流中的一个对象
     * @throws Exception 报错
     */
    @Override
    public void processElement(IN in, Context context, Collector<String> collector) throws Exception {
        handlerDetail(in, context, collector);
    }

    /**
     * 注册定时器  时间为当前处理时间 + 1000 * settingSecond，存储结果并设置定时器
     * @param context flink流执行上下文
     * @param settingSecond 设定的执行秒数
     * @param outPutInfo 输出的结果
     * @throws Exception 报错
     */
    public void registerTimer(Context context,Long settingSecond,String outPutInfo) throws Exception {
        // Example: a processing time of 5000 ms and settingSecond 3 give a timer at 8000 ms. A
        // null settingSecond fails on unboxing.
        long timerRecord = context.timerService().currentProcessingTime() + 1000L * settingSecond;
        // Calling this again while a timer is pending deletes the old timer first, so only the new
        // time and result stay.
        if(!isTimerEmpty()){
            context.timerService().deleteProcessingTimeTimer(time.value());
        }
        context.timerService().registerProcessingTimeTimer(timerRecord);
        time.update(timerRecord);
        result.update(outPutInfo);
    }

    /**
     * 取消定时器 将时间 结果清空并删除定时器
     * @param context flink流执行上下文
     * @throws Exception 报错
     */
    public void cancelTimer(Context context) throws Exception {
        // Without this check, deleteProcessingTimeTimer would receive a null time and fail on
        // unboxing.
        if(isTimerEmpty()){
            System.out.println("Timer has not exists");
            return;
        }

        // Deletion needs the exact timestamp that was registered, which is why the time is kept in
        // state.
        context.timerService().deleteProcessingTimeTimer(time.value());
        time.clear();
        result.clear();
    }

    /**
     * 判断定时器是否存在  判断时间是否被设置
     * @return 是否存在
     * @throws IOException 报错
     */
    public Boolean isTimerEmpty() throws IOException {
        // Only the time decides emptiness; result is always set and cleared together with it.
        return time.value() == null;
    }

    /**
     * 抽象方法
     * @param in 输入对象
     * @param context flink流执行上下文
     * @param collector flink流中的一个对象
     */
    abstract void handlerDetail(IN in,Context context, Collector<String> collector);
}
