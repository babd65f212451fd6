// Stand-in for com.mojang.datafixers.Products (Mojang's data fixer library): only what the mod uses.
package com.mojang.datafixers;

import com.mojang.datafixers.util.Function10;
import com.mojang.datafixers.util.Function11;
import com.mojang.datafixers.util.Function12;
import com.mojang.datafixers.util.Function3;
import com.mojang.datafixers.util.Function4;
import com.mojang.datafixers.util.Function5;
import com.mojang.datafixers.util.Function6;
import com.mojang.datafixers.util.Function7;
import com.mojang.datafixers.util.Function8;
import com.mojang.datafixers.util.Function9;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * The groups of record fields that {@code RecordCodecBuilder.Instance.group} returns: {@code Pn}
 * holds n fields of the record type {@code O}, and {@code apply} names the constructor that builds
 * the record from their decoded values.
 */
@SuppressWarnings("unchecked")
public final class Products {

    private Products() {
    }

    /** The fields of a group, in order. */
    abstract static class Product<O> {
        final List<RecordCodecBuilder<O, ?>> fields;

        Product(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }
    }

    /** A group of 1 field. */
    public static final class P1<O, T1> extends Product<O> {
        /** The group of these fields. */
        public P1(List<RecordCodecBuilder<O, ?>> fields) {
            super(fields);
        }

        /** The record codec that decodes the fields and passes them to {@code function}. */
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance,
                                              Function<T1, O> function) {
            return instance.ap(a -> function.apply((T1) a[0]), fields);
        }
    }

    /** A group of 2 fields. */
    public static final class P2<O, T1, T2> extends Product<O> {
        /** The group of these fields. */
        public P2(List<RecordCodecBuilder<O, ?>> fields) {
            super(fields);
        }

        /** The record codec that decodes the fields and passes them to {@code function}. */
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance,
                                              BiFunction<T1, T2, O> function) {
            return instance.ap(a -> function.apply((T1) a[0], (T2) a[1]), fields);
        }
    }

    /** A group of 3 fields. */
    public static final class P3<O, T1, T2, T3> extends Product<O> {
        /** The group of these fields. */
        public P3(List<RecordCodecBuilder<O, ?>> fields) {
            super(fields);
        }

        /** The record codec that decodes the fields and passes them to {@code function}. */
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance,
                                              Function3<T1, T2, T3, O> function) {
            return instance.ap(a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2]), fields);
        }
    }

    /** A group of 4 fields. */
    public static final class P4<O, T1, T2, T3, T4> extends Product<O> {
        /** The group of these fields. */
        public P4(List<RecordCodecBuilder<O, ?>> fields) {
            super(fields);
        }

        /** The record codec that decodes the fields and passes them to {@code function}. */
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance,
                                              Function4<T1, T2, T3, T4, O> function) {
            return instance.ap(a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3]), fields);
        }
    }

    /** A group of 5 fields. */
    public static final class P5<O, T1, T2, T3, T4, T5> extends Product<O> {
        /** The group of these fields. */
        public P5(List<RecordCodecBuilder<O, ?>> fields) {
            super(fields);
        }

        /** The record codec that decodes the fields and passes them to {@code function}. */
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance,
                                              Function5<T1, T2, T3, T4, T5, O> function) {
            return instance.ap(a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4]), fields);
        }
    }

    /** A group of 6 fields. */
    public static final class P6<O, T1, T2, T3, T4, T5, T6> extends Product<O> {
        /** The group of these fields. */
        public P6(List<RecordCodecBuilder<O, ?>> fields) {
            super(fields);
        }

        /** The record codec that decodes the fields and passes them to {@code function}. */
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance,
                                              Function6<T1, T2, T3, T4, T5, T6, O> function) {
            return instance.ap(a -> function.apply(
                    (T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5]), fields);
        }
    }

    /** A group of 7 fields. */
    public static final class P7<O, T1, T2, T3, T4, T5, T6, T7> extends Product<O> {
        /** The group of these fields. */
        public P7(List<RecordCodecBuilder<O, ?>> fields) {
            super(fields);
        }

        /** The record codec that decodes the fields and passes them to {@code function}. */
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance,
                                              Function7<T1, T2, T3, T4, T5, T6, T7, O> function) {
            return instance.ap(a -> function.apply(
                    (T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5],
                    (T7) a[6]), fields);
        }
    }

    /** A group of 8 fields. */
    public static final class P8<O, T1, T2, T3, T4, T5, T6, T7, T8> extends Product<O> {
        /** The group of these fields. */
        public P8(List<RecordCodecBuilder<O, ?>> fields) {
            super(fields);
        }

        /** The record codec that decodes the fields and passes them to {@code function}. */
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance,
                                              Function8<T1, T2, T3, T4, T5, T6, T7, T8, O> function) {
            return instance.ap(a -> function.apply(
                    (T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5],
                    (T7) a[6], (T8) a[7]), fields);
        }
    }

    /** A group of 9 fields. */
    public static final class P9<O, T1, T2, T3, T4, T5, T6, T7, T8, T9> extends Product<O> {
        /** The group of these fields. */
        public P9(List<RecordCodecBuilder<O, ?>> fields) {
            super(fields);
        }

        /** The record codec that decodes the fields and passes them to {@code function}. */
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance,
                                              Function9<T1, T2, T3, T4, T5, T6, T7, T8, T9, O> function) {
            return instance.ap(a -> function.apply(
                    (T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5],
                    (T7) a[6], (T8) a[7], (T9) a[8]), fields);
        }
    }

    /** A group of 10 fields. */
    public static final class P10<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> extends Product<O> {
        /** The group of these fields. */
        public P10(List<RecordCodecBuilder<O, ?>> fields) {
            super(fields);
        }

        /** The record codec that decodes the fields and passes them to {@code function}. */
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance,
                                              Function10<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, O> function) {
            return instance.ap(a -> function.apply(
                    (T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5],
                    (T7) a[6], (T8) a[7], (T9) a[8], (T10) a[9]), fields);
        }
    }

    /** A group of 11 fields. */
    public static final class P11<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> extends Product<O> {
        /** The group of these fields. */
        public P11(List<RecordCodecBuilder<O, ?>> fields) {
            super(fields);
        }

        /** The record codec that decodes the fields and passes them to {@code function}. */
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance,
                                              Function11<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, O> function) {
            return instance.ap(a -> function.apply(
                    (T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5],
                    (T7) a[6], (T8) a[7], (T9) a[8], (T10) a[9], (T11) a[10]), fields);
        }
    }

    /** A group of 12 fields. */
    public static final class P12<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> extends Product<O> {
        /** The group of these fields. */
        public P12(List<RecordCodecBuilder<O, ?>> fields) {
            super(fields);
        }

        /** The record codec that decodes the fields and passes them to {@code function}. */
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance,
                                              Function12<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, O> function) {
            return instance.ap(a -> function.apply(
                    (T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5],
                    (T7) a[6], (T8) a[7], (T9) a[8], (T10) a[9], (T11) a[10], (T12) a[11]), fields);
        }
    }
}
