/*
 * Counts packets and bytes in each direction, tracks the largest and smallest packets, and takes
 * throughput readings about once a second. recordInPacket and recordOutPacket add each packet to
 * the totals and to a running sum for the current window. runHandle is meant to be called
 * repeatedly; once a full second has passed, it turns the running sums into "last" readings,
 * updates the highest and lowest readings and starts a new window. All times are milliseconds from
 * Calendar, and -1 in an extreme field means no value has been recorded yet.
 */
package moo;

import java.util.Calendar;

public class moogameMooStats {
	// Packet types
	private static final int PACKETCOUNTER_NOTRECORDED = -1;
	private static final int PACKETCOUNTER_INCOMING = 1;
	private static final int PACKETCOUNTER_OUTGOING = 2;

	// Misc counter
	private long m_tStartTime;
	/**
	 * Start of the current throughput window; runHandle moves it forward each time it takes a
	 * reading.
	 */
	private long m_tLastRunTime;
	/**
	 * The number of whole seconds since start that must be exceeded before runHandle takes its
	 * next reading; it starts at 1.
	 */
	private long m_nLoopCount;

	/**
	 * Touched only by getSinceLastData and setSinceLastData; packet recording does not update it.
	 */
	private long lastDatatime;
	
	// Temp counters
	private int m_nRunningInPacketSize;
	/**
	 * Bytes counted in the current window; runHandle sets both running sums back to zero after
	 * each reading.
	 */
	private int m_nRunningOutPacketSize;
	private int m_nLastInPacketSize;
	private int m_nLastOutPacketSize;
	private int m_nLastInThroughput;
	private int m_nLastOutThroughput;

	// Big counters
	private int m_nInPackets;
	private int m_nOutPackets;
	private int m_nLastPacketType;
	private int m_nInBytes;
	private int m_nOutBytes;

	// Biggies
	private int m_nBiggestInPacket;
	/**
	 * -1 is the "nothing yet" marker, which the record and runHandle comparisons check so that the
	 * first value always replaces it.
	 */
	private int m_nSmallestInPacket;
	private int m_nBiggestOutPacket;
	private int m_nSmallestOutPacket;
	private int m_nHighestInThroughput;
	private int m_nLowestInThroughput;
	private int m_nHighestOutThroughput;
	private int m_nLowestOutThroughput;

	public moogameMooStats() {
		// Set miscellaneous
		m_tStartTime = Calendar.getInstance().getTimeInMillis();
		m_tLastRunTime = Calendar.getInstance().getTimeInMillis();
		lastDatatime = Calendar.getInstance().getTimeInMillis();
		m_nLoopCount = 1;

		// Temps
		m_nRunningInPacketSize = 0;
		m_nRunningOutPacketSize = 0;
		m_nLastInPacketSize = 0;
		m_nLastOutPacketSize = 0;
		m_nLastInThroughput = 0;
		m_nLastOutThroughput = 0;

		// Counters
		m_nInPackets = 0;
		m_nOutPackets = 0;
		m_nLastPacketType = PACKETCOUNTER_NOTRECORDED;
		m_nInBytes = 0;
		m_nOutBytes = 0;

		// Big numbers
		m_nBiggestInPacket = -1;
		m_nSmallestInPacket = -1;
		m_nBiggestOutPacket = -1;
		m_nSmallestOutPacket = -1;
		m_nHighestInThroughput = -1;
		m_nLowestInThroughput = -1;
		m_nHighestOutThroughput = -1;
		m_nLowestOutThroughput = -1;
	}

	public void recordInPacket(int size) {
		m_nRunningInPacketSize += size;
		m_nLastInPacketSize = size;
		m_nLastPacketType = PACKETCOUNTER_INCOMING;

		m_nInPackets++;
		m_nInBytes += size;

		// With the -1 check, the first packet sets both extremes: a first size of 40 makes biggest
		// and smallest 40, and a later 10 changes only the smallest.
		if (size > m_nBiggestInPacket || m_nBiggestInPacket == -1)
			m_nBiggestInPacket = size;
		if (size < m_nSmallestInPacket || m_nSmallestInPacket == -1)
			m_nSmallestInPacket = size;
	}

	public void recordOutPacket(int size) {
		m_nRunningOutPacketSize += size;
		m_nLastOutPacketSize = size;
		m_nLastPacketType = PACKETCOUNTER_OUTGOING;

		m_nOutPackets++;
		m_nOutBytes += size;

		if (size > m_nBiggestOutPacket || m_nBiggestOutPacket == -1)
			m_nBiggestOutPacket = size;
		if (size < m_nSmallestOutPacket || m_nSmallestOutPacket == -1)
			m_nSmallestOutPacket = size;
	}

	public int getRuntime() {
		// Whole seconds, truncated: 2999 ms after construction gives 2.
		return (int) ((Calendar.getInstance().getTimeInMillis() - m_tStartTime) / 1000);
	}

	// Packet counts
	public int getPacketCount() {
		return m_nInPackets + m_nOutPackets;
	}
	
	public int getInPacketCount() {
		return m_nInPackets;
	}

	public int getOutPacketCount() {
		return m_nOutPackets;
	}

	// Byte counts
	public int getInBytes() {
		return m_nInBytes;
	}

	public int getOutBytes() {
		return m_nOutBytes;
	}

	public int getTotalBytes() {
		return m_nInBytes + m_nOutBytes;
	}

	// General average
	public int getAveragePacketSize() {
		if (m_nInPackets + m_nOutPackets == 0)
			return 0;

		// Integer division truncates: 3 packets totalling 100 bytes gives 33. The guard above
		// returns 0 instead of dividing by zero.
		return (m_nInBytes + m_nOutBytes) / (m_nInPackets + m_nOutPackets);
	}

	// Average
	public int getAverageInPacketSize() {
		if (m_nInPackets == 0)
			return 0;

		return m_nInBytes / m_nInPackets;
	}

	public int getAverageOutPacketSize() {
		if (m_nOutPackets == 0)
			return 0;

		return m_nOutBytes / m_nOutPackets;
	}

	// Throughput
	private int calcThroughput(int nPacketSize, float fSeconds) {
		// Returns bytes per second, truncated: 1500 bytes over 0.5 s gives 3000. Zero elapsed
		// seconds returns 0 instead of dividing.
		if (fSeconds == 0)
			return 0;
		return (int) (nPacketSize / fSeconds);
	}

	private float ticksToSeconds(long tTicks) {
		return ((float) tTicks) / 1000.0f;
	}

	public int getInThroughput() {
		// Average over the whole run since construction, not over the current one-second window.
		return calcThroughput(m_nInBytes, ticksToSeconds(Calendar.getInstance().getTimeInMillis() - m_tStartTime));
	}

	public int getOutThroughput() {
		return calcThroughput(m_nOutBytes, ticksToSeconds(Calendar.getInstance().getTimeInMillis() - m_tStartTime));
	}

	public int getThroughput() {
		return calcThroughput(m_nInBytes + m_nOutBytes, ticksToSeconds(Calendar.getInstance().getTimeInMillis() - m_tStartTime));
	}

	// Highest throughput
	public int getHighestInThroughput() {
		return m_nHighestInThroughput;
	}

	public int getHighestOutThroughput() {
		return m_nHighestOutThroughput;
	}

	public int getHighestThroughput() {
		// Picks the larger single direction rather than adding in and out together.
		if (m_nHighestOutThroughput > m_nHighestInThroughput)
			return m_nHighestOutThroughput;
		return m_nHighestInThroughput;
	}

	// Lowest throughput
	public int getLowestInThroughput() {
		return m_nLowestInThroughput;
	}

	public int getLowestOutThroughput() {
		return m_nLowestOutThroughput;
	}

	public int getLowestThroughput() {
		if (m_nLowestOutThroughput < m_nLowestInThroughput)
			return m_nLowestOutThroughput;
		return m_nLowestInThroughput;
	}

	// Last throughput reading
	public int getLastInThroughputReading() {
		return m_nLastInThroughput;
	}

	public int getLastOutThroughputReading() {
		return m_nLastOutThroughput;
	}

	public int getLastThroughputReading() {
		// Adds in and out together, unlike the highest and lowest getters, which pick one
		// direction.
		return m_nLastInThroughput + m_nLastOutThroughput;
	}

	// Current throughput reading
	public int getCurrentInThroughputReading() {
		// Uses only the bytes since the window opened, so between runHandle readings this reflects
		// a partial second.
		return calcThroughput(m_nRunningInPacketSize, ticksToSeconds(Calendar.getInstance().getTimeInMillis() - m_tLastRunTime));
	}

	public int getCurrentOutThroughputReading() {
		return calcThroughput(m_nRunningOutPacketSize, ticksToSeconds(Calendar.getInstance().getTimeInMillis() - m_tLastRunTime));
	}

	public int getCurrentThroughputReading() {
		return calcThroughput(m_nRunningInPacketSize + m_nRunningOutPacketSize, ticksToSeconds(Calendar.getInstance().getTimeInMillis() - m_tLastRunTime));
	}

	// Last packet size
	public int getLastInPacketSize() {
		return m_nLastInPacketSize;
	}

	public int getLastOutPacketSize() {
		return m_nLastOutPacketSize;
	}

	public int getLastPacketSize() {
		// Answers for whichever direction was recorded most recently.
		if (m_nLastPacketType == PACKETCOUNTER_INCOMING)
			return m_nLastInPacketSize;
		else if (m_nLastPacketType == PACKETCOUNTER_OUTGOING)
			return m_nLastOutPacketSize;
		return 0;
	}

	// Biggest packet size
	public int getBiggestInPacket() {
		return m_nBiggestInPacket;
	}

	public int getBiggestOutPacket() {
		return m_nBiggestOutPacket;
	}

	public int getBiggestPacket() {
		if (m_nBiggestOutPacket > m_nBiggestInPacket)
			return m_nBiggestOutPacket;
		return m_nBiggestInPacket;
	}

	// Smallest packet size
	public int getSmallestInPacket() {
		return m_nSmallestInPacket;
	}

	public int getSmallestOutPacket() {
		return m_nSmallestOutPacket;
	}

	public int getSmallestPacket() {
		if (m_nSmallestOutPacket < m_nSmallestInPacket)
			return m_nSmallestOutPacket;
		return m_nSmallestInPacket;
	}

	// Each 'loop'
	public void runHandle() {
		// Elapsed another full second since the last reading?
		if (Calendar.getInstance().getTimeInMillis() - m_tStartTime > 1000 * m_nLoopCount) {
			// Record current network speed
			m_nLastInThroughput = calcThroughput(m_nRunningInPacketSize, ticksToSeconds(Calendar.getInstance().getTimeInMillis() - m_tLastRunTime));
			m_nLastOutThroughput = calcThroughput(m_nRunningOutPacketSize, ticksToSeconds(Calendar.getInstance().getTimeInMillis() - m_tLastRunTime));
			// The reset has to come after both readings above, which read these running sums.
			m_nRunningInPacketSize = 0;
			m_nRunningOutPacketSize = 0;

			// Performance comparison
			if (m_nLastInThroughput > m_nHighestInThroughput || m_nHighestInThroughput == -1)
				m_nHighestInThroughput = m_nLastInThroughput;
			// Each extreme compares against the reading just taken; the -1 check lets the first
			// reading set both highest and lowest.
			if (m_nLastInThroughput < m_nLowestInThroughput || m_nLowestInThroughput == -1)
				m_nLowestInThroughput = m_nLastInThroughput;
			if (m_nLastOutThroughput > m_nHighestOutThroughput || m_nHighestOutThroughput == -1)
				m_nHighestOutThroughput = m_nLastOutThroughput;
			if (m_nLastOutThroughput < m_nLowestOutThroughput || m_nLowestOutThroughput == -1)
				m_nLowestOutThroughput = m_nLastOutThroughput;

			// Next: one reading per second, however long since this one
			m_nLoopCount = (Calendar.getInstance().getTimeInMillis() - m_tStartTime) / 1000 + 1;
			// The new window opens here. With the loop count above, a call at 3400 ms elapsed sets
			// m_nLoopCount to 4, so the next reading waits until more than 4000 ms have elapsed.
			m_tLastRunTime = Calendar.getInstance().getTimeInMillis();
		}
	}

	public long getSinceLastData() {
		// Milliseconds since the last setSinceLastData call, or since construction if it was never
		// called.
		return Calendar.getInstance().getTimeInMillis() - lastDatatime;
	}
	public void setSinceLastData() {
		lastDatatime = Calendar.getInstance().getTimeInMillis();
	}
}
