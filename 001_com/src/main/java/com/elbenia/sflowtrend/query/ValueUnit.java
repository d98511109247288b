/*
 * Describes the unit of a stored or computed value as a base unit plus a per-second flag and a
 * scale factor. Each BaseUnit carries an aggregation kind, which decides how add, scale,
 * getValueOverDuration, addDelta and addProportionalDelta combine values. It also carries a width
 * that fixes how many bytes loadFrom and writeTo use, a decimal count and a storage flag. New
 * units are derived from existing ones through the copying constructors, and localize turns the
 * combination into message text, folding a few common scales into another unit's name.
 */
package com.elbenia.sflowtrend.query;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.Debugger;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Locale;

public class ValueUnit {
	private static final ServerResource MESSAGES = ServerResource.valueUnit;

	/**
	 * Encoding size used by loadFrom and writeTo: 1, 4 or 8 bytes.
	 */
	private enum Width {
		byteUnit,
		intUnit,
		longUnit
	}

	private enum AggregationKind {
		counter,
		gauge,
		monotonicGauge,
		enumType,
		samples,
		mean
	}

	public enum BaseUnit {
		/**
		 * Columns are aggregation kind, width, decimals and storage; only loadAverage and percent
		 * use 3 decimals, and only storageBytesGauge is marked as storage.
		 */
		bits(          AggregationKind.counter,        Width.longUnit, 0, false),
		bitsPerSecond( AggregationKind.enumType,       Width.longUnit, 0, false),
		booleanUnit(   AggregationKind.enumType,       Width.byteUnit, 0, false),
		bytes(         AggregationKind.counter,        Width.longUnit, 0, false),
		count(         AggregationKind.counter,        Width.longUnit, 0, false),
		countGauge(    AggregationKind.gauge,          Width.longUnit, 0, false),
		direction(     AggregationKind.enumType,       Width.byteUnit, 0, false),
		domainState(   AggregationKind.enumType,       Width.intUnit,  0, false),
		frames(        AggregationKind.counter,        Width.longUnit, 0, false),
		ifIndex(       AggregationKind.enumType,       Width.intUnit,  0, false),
		ifType(        AggregationKind.enumType,       Width.intUnit,  0, false),
		loadAverage(   AggregationKind.gauge,          Width.intUnit,  3, false),
		machineType(   AggregationKind.enumType,       Width.intUnit,  0, false),
		megahertz(     AggregationKind.enumType,       Width.longUnit, 0, false),
		microseconds(  AggregationKind.mean,           Width.longUnit, 0, false),
		milliseconds(  AggregationKind.counter,        Width.longUnit, 0, false),
		osName(        AggregationKind.enumType,       Width.intUnit,  0, false),
		pages(         AggregationKind.counter,        Width.longUnit, 0, false),
		percent(       AggregationKind.gauge,          Width.intUnit,  3, false),
		samples(       AggregationKind.samples,        Width.intUnit,  0, false),
		seconds(       AggregationKind.monotonicGauge, Width.longUnit, 0, false),
		status(        AggregationKind.enumType,       Width.byteUnit, 0, false),
		storageBytesGauge(AggregationKind.gauge,       Width.longUnit, 0, true);
		
		private AggregationKind kind;
		private Width width;
		private int decimals;
		private boolean storage;

		BaseUnit(AggregationKind kind, Width width, int decimals, boolean storage) {
			this.kind = kind;
			this.width = width;
			this.decimals = decimals;
			this.storage = storage;
		}

		/**
		 * Adds two values.
		 * @param s sum of values
		 * @param v value to add
		 * @param k weight of {@code s}
		 * @param d weight of {@code v}
		 * @return the new sum
		 */
		public final long add(long s, long v, long k, long d) {
			// Counters, gauges and samples are summed, while enum and monotonic-gauge kinds keep
			// the newer value. mean takes a weighted average with integer division: s=10, k=1,
			// v=20, d=3 gives (10+60)/4 = 17. When k+d is 0, long division throws
			// ArithmeticException.
			switch (kind) {
				case counter:
				case gauge:
				case samples:
					return s + v;
				case enumType:
				case monotonicGauge:
					return v;
				case mean:
					// This is a weighted average
				    return (s*k + v*d) / (k + d);
				default:
					Debugger.reportInternalErrorText("ValueUnit.BaseUnit.add", "Unknown type: " + kind);
					return 0;
			}
		}

		public final long scale(long v, double min) {
			switch (kind) {
				case counter:
				case gauge:
					// Divides by min and rounds to the nearest integer: v=10 and min=4 give 2.5,
					// which rounds to 3.
					return Math.round(v / min);
				case samples:
				case enumType:
				case monotonicGauge:
				case mean:
					return v;
				default:
					Debugger.reportInternalErrorText("ValueUnit.BaseUnit.scale", "Unknown type: " + kind);
					return 0;
			}
		}

		public final long getValueOverDuration(long v, long millis) {
			switch (kind) {
				case counter:
				case samples:
				case enumType:
				case monotonicGauge:
				case mean:
					return v;
				case gauge:
					// Only gauges are divided, by the number of whole minutes in millis; a
					// ten-minute span divides the value by 10. A span shorter than one minute
					// makes the divisor 0.
					return v / (millis / MinuteDate.minuteMillis());
				default:
					Debugger.reportInternalErrorText("ValueUnit.BaseUnit.getValueOverDuration", "Unknown type: " + kind);
					return 0;
			}
		}
		
		/**
		 * Adds a delta between two successive values of a counter.
		 * If the next value is less than the current value, it is assumed to not be a wrap.
		 * @param s sum
		 * @param v current value
		 * @param n next value
		 * @return the new sum
		 */
		public final long addDelta(long s, long v, long n) {
			switch (kind) {
				case counter:
					// A drop is treated as a reset that contributes nothing: s=100, v=50, n=80
					// gives 130, while v=80, n=50 leaves 100. Every other kind simply returns n.
					return s + Math.max(n - v, 0);
				case gauge:
				case samples:
				case enumType:
				case monotonicGauge:
				case mean:
					return n;
				default:
					Debugger.reportInternalErrorText("ValueUnit.BaseUnit.addDelta", "Unknown type: " + kind);
					return 0;
			}
		}
		
		/**
		 * Adds a proportional delta between two successive values of a counter.
		 * If the next value is less than the current value, it is assumed to not be a wrap.
		 * @param s sum
		 * @param v current value
		 * @param n next value
		 * @param dt relative time increment (delta time)
		 * @return the new sum
		 */
		public final long addProportionalDelta(long s, long v, long n, double dt) {
			switch (kind) {
				case counter:
					// The increase is weighted by dt and the sum is truncated by the cast: s=100,
					// v=50, n=80, dt=0.5 gives 100 + 15 = 115.
					return (long)(s + Math.max(n - v, 0) * dt);
				case gauge:
				case samples:
				case enumType:
				case monotonicGauge:
				case mean:
					return n;
				default:
					Debugger.reportInternalErrorText("ValueUnit.BaseUnit.addProportionalDelta",
							"Unknown type: " + kind);
					return 0;
			}
		}
		
		public final int getDecimals() {
			return decimals;
		}
		
		public final boolean isMean() {
			return kind == AggregationKind.mean;
		}
		
		boolean isStorage() {
			return storage;
		}
		
		public long loadFrom(ByteBuffer bb) throws BufferUnderflowException {
			return switch (width) {
			// bb.get returns a signed byte, so a byte-width value of 0xFF reads back as -1.
			case byteUnit -> bb.get();
			case intUnit -> bb.getInt();
			case longUnit -> bb.getLong();
			default -> {
				Debugger.reportInternalErrorText("ValueUnit.BaseUnit.loadFrom", "Enum not supported: " + this);
				yield 0;
			}
			};
		}

		/**
		 * Byte and int widths keep only the low 8 or 32 bits of v, so loadFrom returns the same
		 * value only when it fits that signed width.
		 */
		public void writeTo(DataOutput output, long v) throws IOException {
			switch (width) {
				case byteUnit:
					output.writeByte((int)v);
					break;
				case intUnit:
					output.writeInt((int)v);
					break;
				case longUnit:
					output.writeLong(v);
					break;
				default:
					Debugger.reportInternalErrorText("ValueUnit.BaseUnit.writeTo", "Enum not supported: " + this);
					break;
			}
		}

		private String localize(Locale locale) {
			return MESSAGES.formatKey(locale, name());
		}
	}

	private BaseUnit baseUnit;

	/**
	 * Defaults to a plain, unscaled unit; the derived constructors change these two fields.
	 */
	private boolean perSecond = false;

	private double scale = 1d;

	public ValueUnit(BaseUnit baseUnit) {
		this.baseUnit = baseUnit;
	}

	/**
	 * Multiplies the base's scale by the new scale; base.perSecond is kept.
	 */
	public ValueUnit(ValueUnit base, double scale) {
		this(base.baseUnit);
		this.perSecond = base.perSecond;
		this.scale = base.scale * scale;
	}

	/**
	 * perSecond is or-ed with the base's flag, so it can be set but never cleared; scale starts at
	 * 1 and is multiplied by the base's, which copies it.
	 */
	public ValueUnit(ValueUnit base, boolean perSecond) {
		this(base.baseUnit);
		this.perSecond = base.perSecond || perSecond;
		this.scale *= base.scale;
	}
	
	public final BaseUnit getBaseUnit() {
		return baseUnit;
	}

	public final boolean isStorage() {
		return baseUnit.isStorage();
	}

	@Override
	public int hashCode() {
		// Uses only baseUnit, which stays consistent with equals because equal units always share
		// a baseUnit.
		return baseUnit.hashCode();
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof ValueUnit unit) {
			return baseUnit == unit.baseUnit && perSecond == unit.perSecond &&
				scale == unit.scale;
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		String result = "ValueUnit(" + baseUnit;
		if (perSecond) {
			result += "/second";
		}
		if (scale != 1d) {
			result += " scaled by " + scale;
		}
		return result + ")";
	}

	/**
	 * Three pairings are renamed instead of shown as scaled: bytes times 8 reads as bits, and
	 * microseconds times 1e-6 or milliseconds times 1e-3 read as seconds. The rate wrapper goes on
	 * before the scale wrapper, so per-second bytes scaled by 1000 become scaled(toRate(bytes),
	 * 1000).
	 */
	public String localize(Locale locale) {
		String result;
		boolean localized = false;

		if (scale == 8d && baseUnit == BaseUnit.bytes) {
			result =  BaseUnit.bits.localize(locale);
			localized = true;
		} else if (scale == 1e-6d && baseUnit == BaseUnit.microseconds) {
			result =  BaseUnit.seconds.localize(locale);
			localized = true;
		} else if (scale == 1e-3d && baseUnit == BaseUnit.milliseconds) {
			result =  BaseUnit.seconds.localize(locale);
			localized = true;
		} else {
			result = baseUnit.localize(locale);
		}
		if (perSecond) {
			result = MESSAGES.formatKey(locale, "toRate", result);
		}
		if (scale != 1d && !localized) {
			result = MESSAGES.formatKey(locale, "scaled", result, scale);
		}
		return result;
	}
}
