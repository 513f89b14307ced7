/*
 * Keeps two kinds of fixed data and no logic: int arrays of attribute ids, each built once when
 * the class is initialized, and int constants that name positions inside those arrays. A position
 * only means something against the array it was counted for, because the same id sits at different
 * places in different arrays. For example, 2130969044 is entry 12 of styleable_a, entry 3 of
 * styleable_k and entry 2 of styleable_Q. The class is abstract and every member is static, so
 * nothing here needs an instance.
 */
package app.resources;

/**
 * Attribute id arrays for styleables, and the index constants of single attributes within them.
 */
public abstract class StyleableIds {
	/**
	 * Each index_ value is a compile-time constant, so javac copies the number itself into every
	 * class that reads it. Changing a value here reaches those classes only once they are
	 * recompiled too. A value is usable only when it is below the length of the array it is read
	 * with. For example, index_A0=3 reads the fourth entry and needs an array of at least 4
	 * entries; a shorter array makes the read throw ArrayIndexOutOfBoundsException.
	 */
	public static final int index_A0=3;

	/**
	 * Many constants here hold the same small number: 1 is held by index_A1, index_H, index_x and
	 * index_y0, among others. Equal values are still not interchangeable, since each one counts a
	 * slot in its own array and the id found at slot 1 changes from array to array.
	 */
	public static final int index_A1=1;

	public static final int index_A2=10;

	public static final int index_A3=8;

	public static final int index_A5=18;

	public static final int index_A7=14;

	/**
	 * Only an array with at least 69 entries can take this position, so styleable_a, with 29
	 * entries, cannot. Across the names a8 through z8 and then A8 through F8, the values rise by
	 * one per name from 40 to 73, except for the step from index_v8=61 to index_w8=64.
	 */
	public static final int index_A8=68;

	public static final int index_B0=4;

	public static final int index_B1=2;

	public static final int index_B2=11;

	public static final int index_B3=9;

	/**
	 * Zero is the first slot, so it fits any array with at least one entry. It still fails on the
	 * empty arrays styleable_d and styleable_z.
	 */
	public static final int index_B4=0;

	public static final int index_B5=19;

	public static final int index_B7=15;

	public static final int index_B8=69;

	public static final int index_C0=5;

	public static final int index_C1=3;

	public static final int index_C2=12;

	public static final int index_C3=10;

	public static final int index_C4=1;

	public static final int index_C5=20;

	public static final int index_C6=0;

	public static final int index_C7=16;

	public static final int index_C8=70;

	public static final int index_D0=6;

	public static final int index_D1=4;

	/**
	 * When an entry is inserted into or removed from an array at position p, every constant used
	 * with that array whose value is p or more must shift by one to keep naming the same id. For
	 * example, removing the entry at 13 turns a slot of 15 into 14, while slots 0 to 12 stay as
	 * they are.
	 */
	public static final int index_D2=15;

	public static final int index_D3=11;

	public static final int index_D5=21;

	public static final int index_D6=1;

	public static final int index_D7=17;

	public static final int index_D8=71;

	public static final int index_E0=7;

	public static final int index_E1=5;

	public static final int index_E2=16;

	public static final int index_E3=12;

	public static final int index_E4=0;

	public static final int index_E5=22;

	public static final int index_E6=2;

	public static final int index_E7=18;

	public static final int index_E8=72;

	public static final int index_F0=8;

	public static final int index_F1=6;

	public static final int index_F3=13;

	public static final int index_F4=1;

	public static final int index_F5=23;

	public static final int index_F6=3;

	public static final int index_F7=19;

	public static final int index_F8=73;

	public static final int index_G0=9;

	public static final int index_G1=7;

	public static final int index_G2=0;

	public static final int index_G3=14;

	public static final int index_G5=24;

	public static final int index_G6=4;

	public static final int index_G7=20;

	/**
	 * Names made of one capital letter run from index_H=1 up to index_P=9, and again from
	 * index_T=0 up to index_Z=6. The two runs overlap in value, so index_H and index_U both hold
	 * 1.
	 */
	public static final int index_H=1;

	public static final int index_H0=10;

	public static final int index_H1=8;

	public static final int index_H3=15;

	public static final int index_H5=25;

	public static final int index_H6=5;

	public static final int index_H7=21;

	/**
	 * The names ending in 8 start again at 0 here (index_H8=0, index_I8=1, index_J8=2) after
	 * reaching 73 at index_F8. A shared suffix therefore does not mean a shared range of values.
	 */
	public static final int index_H8=0;

	public static final int index_I=2;

	public static final int index_I0=11;

	public static final int index_I1=9;

	public static final int index_I3=16;

	public static final int index_I4=0;

	public static final int index_I5=26;

	public static final int index_I6=6;

	public static final int index_I7=22;

	public static final int index_I8=1;

	public static final int index_J=3;

	public static final int index_J0=12;

	public static final int index_J1=10;

	public static final int index_J3=19;

	public static final int index_J4=1;

	public static final int index_J5=27;

	public static final int index_J6=7;

	public static final int index_J7=23;

	public static final int index_J8=2;

	public static final int index_K=4;

	public static final int index_K0=13;

	public static final int index_K1=11;

	public static final int index_K3=20;

	public static final int index_K4=2;

	public static final int index_K5=28;

	public static final int index_K6=8;

	public static final int index_K7=24;

	public static final int index_L=5;

	public static final int index_L0=14;

	public static final int index_L1=12;

	public static final int index_L2=0;

	public static final int index_L3=21;

	/**
	 * Within the capital names ending in 5, the values step from index_K5=28 straight to 31. A
	 * value of 31 needs an array of at least 32 entries.
	 */
	public static final int index_L5=31;

	public static final int index_L6=9;

	public static final int index_L7=25;

	public static final int index_M=6;

	public static final int index_M0=15;

	public static final int index_M1=13;

	public static final int index_M2=1;

	public static final int index_M4=0;

	public static final int index_M5=32;

	public static final int index_M7=26;

	public static final int index_N=7;

	public static final int index_N0=16;

	public static final int index_N1=14;

	public static final int index_N2=2;

	public static final int index_N3=0;

	public static final int index_N4=1;

	public static final int index_N5=33;

	public static final int index_N7=27;

	public static final int index_O=8;

	public static final int index_O0=17;

	public static final int index_O1=15;

	public static final int index_O3=1;

	public static final int index_O4=2;

	public static final int index_O5=34;

	public static final int index_O7=28;

	public static final int index_P=9;

	public static final int index_P0=18;

	public static final int index_P1=16;

	public static final int index_P3=2;

	public static final int index_P5=35;

	public static final int index_P7=29;

	public static final int index_Q0=19;

	public static final int index_Q1=17;

	public static final int index_Q3=3;

	public static final int index_Q7=30;

	public static final int index_R0=20;

	public static final int index_R1=18;

	public static final int index_R4=0;

	public static final int index_R7=31;

	public static final int index_S0=21;

	public static final int index_S1=19;

	public static final int index_S3=1;

	public static final int index_S4=1;

	public static final int index_S7=32;

	/**
	 * Zero again: index_T, index_l, index_w, index_B4, index_C6 and several others all name the
	 * first slot of whichever array each is read with.
	 */
	public static final int index_T=0;

	public static final int index_T0=22;

	public static final int index_T1=20;

	public static final int index_T3=2;

	public static final int index_T4=2;

	public static final int index_T7=33;

	public static final int index_U=1;

	public static final int index_U0=23;

	public static final int index_U1=21;

	public static final int index_U3=3;

	public static final int index_U4=3;

	public static final int index_U7=34;

	public static final int index_V=2;

	public static final int index_V0=24;

	public static final int index_V1=22;

	public static final int index_V3=4;

	public static final int index_V4=4;

	public static final int index_V7=35;

	public static final int index_W=3;

	public static final int index_W0=25;

	public static final int index_W1=23;

	public static final int index_W3=5;

	public static final int index_W5=0;

	public static final int index_W6=0;

	public static final int index_W7=36;

	public static final int index_X=4;

	public static final int index_X0=26;

	public static final int index_X3=7;

	public static final int index_X6=1;

	public static final int index_X7=37;

	public static final int index_Y=5;

	public static final int index_Y0=27;

	public static final int index_Y1=0;

	public static final int index_Y3=8;

	public static final int index_Y6=2;

	public static final int index_Y7=38;

	public static final int index_Z=6;

	public static final int index_Z0=28;

	public static final int index_Z1=1;

	public static final int index_Z3=9;

	public static final int index_Z6=3;

	public static final int index_Z7=39;

	public static final int index_a0=7;

	public static final int index_a1=29;

	public static final int index_a4=10;

	public static final int index_a6=0;

	public static final int index_a7=4;

	public static final int index_a8=40;

	public static final int index_b0=8;

	public static final int index_b1=30;

	public static final int index_b7=5;

	public static final int index_b8=41;

	public static final int index_c0=9;

	public static final int index_c1=31;

	public static final int index_c4=0;

	public static final int index_c6=0;

	public static final int index_c7=6;

	public static final int index_c8=42;

	public static final int index_d0=10;

	public static final int index_d1=32;

	public static final int index_d3=0;

	public static final int index_d4=1;

	public static final int index_d7=7;

	public static final int index_d8=43;

	public static final int index_e0=11;

	public static final int index_e1=33;

	public static final int index_e3=1;

	public static final int index_e4=2;

	public static final int index_e6=0;

	public static final int index_e7=8;

	public static final int index_e8=44;

	public static final int index_f0=12;

	public static final int index_f1=34;

	public static final int index_f3=2;

	public static final int index_f4=3;

	public static final int index_f7=9;

	public static final int index_f8=45;

	public static final int index_g0=13;

	public static final int index_g1=35;

	public static final int index_g4=4;

	public static final int index_g7=10;

	public static final int index_g8=46;

	public static final int index_h0=14;

	public static final int index_h1=36;

	public static final int index_h4=5;

	public static final int index_h7=12;

	public static final int index_h8=47;

	public static final int index_i0=15;

	public static final int index_i1=37;

	public static final int index_i4=6;

	public static final int index_i6=0;

	public static final int index_i7=14;

	public static final int index_i8=48;

	public static final int index_j0=16;

	/**
	 * A value of 39 needs 40 or more entries. Only seven arrays here are that long: styleable_E,
	 * styleable_c2, styleable_f2, styleable_d2, styleable_Z2, styleable_l7 and styleable_w0.
	 */
	public static final int index_j1=39;

	public static final int index_j4=7;

	public static final int index_j5=1;

	public static final int index_j6=1;

	public static final int index_j8=49;

	public static final int index_k0=17;

	public static final int index_k1=40;

	public static final int index_k3=0;

	public static final int index_k4=8;

	public static final int index_k5=2;

	public static final int index_k6=2;

	public static final int index_k7=0;

	public static final int index_k8=50;

	public static final int index_l=0;

	public static final int index_l0=18;

	public static final int index_l1=41;

	public static final int index_l3=1;

	public static final int index_l4=9;

	public static final int index_l5=3;

	public static final int index_l6=3;

	public static final int index_l8=51;

	public static final int index_m=1;

	public static final int index_m0=19;

	public static final int index_m3=2;

	public static final int index_m5=4;

	public static final int index_m6=4;

	public static final int index_m7=0;

	public static final int index_m8=52;

	public static final int index_n=2;

	public static final int index_n0=20;

	public static final int index_n2=0;

	public static final int index_n3=3;

	public static final int index_n5=5;

	public static final int index_n6=5;

	public static final int index_n7=1;

	public static final int index_n8=53;

	public static final int index_o=3;

	public static final int index_o0=21;

	public static final int index_o1=0;

	public static final int index_o2=1;

	public static final int index_o3=4;

	public static final int index_o4=0;

	public static final int index_o5=6;

	public static final int index_o6=6;

	public static final int index_o7=2;

	public static final int index_o8=54;

	public static final int index_p=4;

	/**
	 * Value 23 names the twenty-fourth entry. In the lowercase names ending in 0, the values step
	 * from index_o0=21 straight to 23.
	 */
	public static final int index_p0=23;

	public static final int index_p1=1;

	public static final int index_p3=5;

	public static final int index_p4=1;

	public static final int index_p5=7;

	public static final int index_p6=7;

	public static final int index_p7=3;

	public static final int index_p8=55;

	public static final int index_q=5;

	public static final int index_q1=2;

	public static final int index_q2=0;

	public static final int index_q3=6;

	public static final int index_q4=2;

	public static final int index_q5=8;

	public static final int index_q6=8;

	public static final int index_q7=4;

	public static final int index_q8=56;

	public static final int index_r=6;

	public static final int index_r2=1;

	public static final int index_r4=3;

	public static final int index_r5=9;

	public static final int index_r6=9;

	public static final int index_r7=5;

	public static final int index_r8=57;

	public static final int index_s=7;

	public static final int index_s1=0;

	public static final int index_s2=2;

	public static final int index_s3=0;

	public static final int index_s4=4;

	public static final int index_s5=10;

	public static final int index_s7=6;

	public static final int index_s8=58;

	public static final int index_t=8;

	public static final int index_t1=1;

	public static final int index_t2=3;

	public static final int index_t3=1;

	public static final int index_t4=6;

	public static final int index_t5=11;

	public static final int index_t7=7;

	public static final int index_t8=59;

	public static final int index_u0=0;

	public static final int index_u2=4;

	public static final int index_u3=2;

	public static final int index_u4=7;

	public static final int index_u5=12;

	public static final int index_u6=2;

	public static final int index_u7=8;

	public static final int index_u8=60;

	public static final int index_v1=0;

	public static final int index_v2=5;

	public static final int index_v3=3;

	public static final int index_v4=8;

	public static final int index_v5=13;

	public static final int index_v6=3;

	public static final int index_v7=9;

	public static final int index_v8=61;

	public static final int index_w=0;

	public static final int index_w1=1;

	public static final int index_w2=6;

	public static final int index_w3=4;

	public static final int index_w4=9;

	public static final int index_w5=14;

	public static final int index_w6=4;

	public static final int index_w7=10;

	/**
	 * Needs at least 65 entries. The only arrays here that long are styleable_E (127),
	 * styleable_c2 (124), styleable_f2 (123), styleable_d2 (115), styleable_Z2 (76) and
	 * styleable_l7 (74).
	 */
	public static final int index_w8=64;

	public static final int index_x=1;

	public static final int index_x0=0;

	public static final int index_x1=2;

	public static final int index_x2=7;

	public static final int index_x3=5;

	public static final int index_x4=10;

	public static final int index_x5=15;

	public static final int index_x6=5;

	public static final int index_x7=11;

	public static final int index_x8=65;

	public static final int index_y=2;

	public static final int index_y0=1;

	public static final int index_y2=8;

	public static final int index_y3=6;

	public static final int index_y5=16;

	public static final int index_y6=6;

	public static final int index_y7=12;

	public static final int index_y8=66;

	public static final int index_z0=2;

	public static final int index_z1=0;

	public static final int index_z2=9;

	public static final int index_z3=7;

	public static final int index_z5=17;

	public static final int index_z7=13;

	/**
	 * A value of 67 needs at least 68 entries. Each of the six arrays listed at index_w8 still
	 * qualifies.
	 */
	public static final int index_z8=67;

	/**
	 * Each array is built once during class initialization, and each field then always refers to
	 * that same array object. styleable_a has 29 entries, so only positions 0 to 28 are valid
	 * against it. Its values rise from first to last, so Arrays.binarySearch can find an id in it.
	 */
	public static final int[] styleable_a = new int[]{
			2130968694, 2130968701, 2130968702, 2130968941, 2130968942, 2130968943, 2130968944, 2130968945,
			2130968946, 2130968988, 2130969011, 2130969012, 2130969044, 2130969181, 2130969189, 2130969195,
			2130969196, 2130969200, 2130969219, 2130969242, 2130969368, 2130969527, 2130969584, 2130969592,
			2130969593, 2130969724, 2130969728, 2130969865, 2130969879
	};
	/**
	 * One entry, so only position 0 is valid. The same id 16842931 is also the first entry of
	 * styleable_h2, styleable_b3 and styleable_i5.
	 */
	public static final int[] styleable_b = new int[]{
			16842931
	};
	/**
	 * One entry. 16843071 recurs in longer arrays at other positions: it is entry 0 of
	 * styleable_s0 and entry 11 of styleable_c2.
	 */
	public static final int[] styleable_c = new int[]{
			16843071
	};
	/**
	 * Length 0: a loop over it runs zero times, and any index, even 0, throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static final int[] styleable_d = new int[]{
	};
	/**
	 * Six entries, positions 0 to 5. Its first two ids match the first two of styleable_a. Its
	 * last id, 2130969879, is entry 5 here but entry 28 in styleable_a.
	 */
	public static final int[] styleable_e = new int[]{
			2130968694, 2130968701, 2130968856, 2130969181, 2130969728, 2130969879
	};
	public static final int[] styleable_f = new int[]{
			2130969073, 2130969226
	};
	/**
	 * Eight entries. The smaller id 16842994 comes first, which keeps the values in ascending
	 * order.
	 */
	public static final int[] styleable_g = new int[]{
			16842994, 2130968769, 2130968772, 2130969357, 2130969358, 2130969519, 2130969661, 2130969669
	};
	/**
	 * Holds the same six ids, in the same order, as styleable_O6, yet the two fields are separate
	 * array objects. A comparison with == between them is false, while Arrays.equals on them is
	 * true.
	 */
	public static final int[] styleable_h = new int[]{
			16843036, 16843156, 16843157, 16843158, 16843532, 16843533
	};
	/**
	 * Two entries. Its last id, 16843161, is the first entry of styleable_j and the only entry of
	 * styleable_P6. The slot holding it is therefore 1 here and 0 in those two arrays.
	 */
	public static final int[] styleable_i = new int[]{
			16842960, 16843161
	};
	public static final int[] styleable_j = new int[]{
			16843161, 16843849, 16843850, 16843851
	};
	/**
	 * Nine entries, positions 0 to 8. The id 2130969044 sits at position 3 here.
	 */
	public static final int[] styleable_k = new int[]{
			16842964, 16843919, 16844096, 2130969044, 2130969074, 2130969346, 2130969347, 2130969348,
			2130969714
	};
	public static final int[] styleable_u = new int[]{
			2130969705, 2130969706, 2130969710, 2130969711
	};
	public static final int[] styleable_v = new int[]{
			2130969342, 2130969343, 2130969344
	};
	/**
	 * Length 0, like styleable_d: iterating does nothing, and every index read throws.
	 */
	public static final int[] styleable_z = new int[]{
	};
	public static final int[] styleable_A = new int[]{
			16843033, 2130969692, 2130969862, 2130969863
	};
	public static final int[] styleable_B = new int[]{
			16843074, 2130969856, 2130969857, 2130969858
	};
	/**
	 * Seven entries. The first id, 16842804, also opens styleable_D, styleable_w0, styleable_f6,
	 * styleable_g6, styleable_G8, styleable_L4 and styleable_L8.
	 */
	public static final int[] styleable_C = new int[]{
			16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667
	};
	/**
	 * 22 entries, positions 0 to 21. The last four ids of styleable_V6, which sit at positions 12
	 * to 15 there, occur here at positions 16, 17, 20 and 21.
	 */
	public static final int[] styleable_D = new int[]{
			16842804, 2130968687, 2130968688, 2130968689, 2130968690, 2130968691, 2130969024, 2130969025,
			2130969026, 2130969027, 2130969029, 2130969030, 2130969031, 2130969032, 2130969048, 2130969110,
			2130969146, 2130969156, 2130969270, 2130969350, 2130969771, 2130969826
	};
	/**
	 * 127 entries, positions 0 to 126, the longest array in the class. The largest index value
	 * defined here is 73 (index_F8), so any of the index constants fits this array by length.
	 * Fitting by length does not mean a constant was counted against this array.
	 */
	public static final int[] styleable_E = new int[]{
			16842839, 16842926, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584,
			2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968591, 2130968593,
			2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601,
			2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609,
			2130968610, 2130968611, 2130968617, 2130968662, 2130968663, 2130968664, 2130968665, 2130968685,
			2130968742, 2130968761, 2130968762, 2130968763, 2130968764, 2130968765, 2130968774, 2130968775,
			2130968802, 2130968813, 2130968869, 2130968870, 2130968871, 2130968873, 2130968874, 2130968875,
			2130968876, 2130968901, 2130968903, 2130968925, 2130968956, 2130969008, 2130969009, 2130969010,
			2130969014, 2130969019, 2130969037, 2130969038, 2130969041, 2130969042, 2130969043, 2130969195,
			2130969213, 2130969353, 2130969354, 2130969355, 2130969356, 2130969359, 2130969360, 2130969361,
			2130969362, 2130969363, 2130969364, 2130969365, 2130969366, 2130969367, 2130969555, 2130969556,
			2130969557, 2130969583, 2130969585, 2130969600, 2130969602, 2130969603, 2130969604, 2130969631,
			2130969634, 2130969635, 2130969636, 2130969680, 2130969681, 2130969735, 2130969794, 2130969796,
			2130969797, 2130969798, 2130969800, 2130969801, 2130969802, 2130969803, 2130969814, 2130969815,
			2130969882, 2130969883, 2130969885, 2130969886, 2130969925, 2130969939, 2130969940, 2130969941,
			2130969942, 2130969943, 2130969944, 2130969945, 2130969946, 2130969947, 2130969948
	};
	/**
	 * 27 entries, positions 0 to 26.
	 */
	public static final int[] styleable_F = new int[]{
			2130968683, 2130968695, 2130968705, 2130968706, 2130968707, 2130968708, 2130968709, 2130968711,
			2130968712, 2130968713, 2130968714, 2130968715, 2130968716, 2130968717, 2130968718, 2130968719,
			2130968720, 2130968721, 2130969197, 2130969198, 2130969269, 2130969426, 2130969430, 2130969534,
			2130969536, 2130969923, 2130969924
	};
	/**
	 * Ten entries, positions 0 to 9. It starts with the one smaller id, 16843065, ahead of the
	 * larger ones.
	 */
	public static final int[] styleable_G = new int[]{
			16843065, 2130969186, 2130969220, 2130969225, 2130969463, 2130969653, 2130969655, 2130969894,
			2130969897, 2130969904
	};
	/**
	 * 17 entries, positions 0 to 16.
	 */
	public static final int[] styleable_Q = new int[]{
			2130968622, 2130968703, 2130969044, 2130969094, 2130969095, 2130969096, 2130969097, 2130969098,
			2130969099, 2130969100, 2130969190, 2130969458, 2130969526, 2130969547, 2130969549, 2130969550,
			2130969614
	};
	public static final int[] styleable_R = new int[]{
			16843072, 2130968931, 2130969236, 2130969640, 2130969648
	};
	/**
	 * 24 entries, positions 0 to 23. The pair 2130969640 and 2130969648 sits at positions 21 and
	 * 22 here and makes up the whole of styleable_D4.
	 */
	public static final int[] styleable_S = new int[]{
			16843039, 16843040, 16843840, 2130968703, 2130968728, 2130968729, 2130968730, 2130968731,
			2130968732, 2130968734, 2130968735, 2130968736, 2130968737, 2130969163, 2130969373, 2130969374,
			2130969375, 2130969547, 2130969549, 2130969550, 2130969554, 2130969640, 2130969648, 2130969652
	};
	public static final int[] styleable_q0 = new int[]{
			2130968666
	};
	public static final int[] styleable_r0 = new int[]{
			2130969599, 2130969651
	};
	/**
	 * 13 entries. Its last five ids also appear in styleable_s6, where 2130968949 and 2130968952
	 * sit between them, so their positions differ: 2130968953 is position 12 here and 6 in
	 * styleable_s6.
	 */
	public static final int[] styleable_s0 = new int[]{
			16843071, 16843072, 2130968778, 2130968779, 2130968780, 2130968782, 2130968783, 2130968784,
			2130968947, 2130968948, 2130968950, 2130968951, 2130968953
	};
	public static final int[] styleable_t0 = new int[]{
			2130968786, 2130968787, 2130968788, 2130968789, 2130968790, 2130968791, 2130968792, 2130968793,
			2130968794, 2130968795, 2130968796
	};
	public static final int[] styleable_v0 = new int[]{
			16843016, 2130968799, 2130968800, 2130968801
	};
	/**
	 * 42 entries, positions 0 to 41. It is one of only seven arrays long enough for index values
	 * of 40 or 41.
	 */
	public static final int[] styleable_w0 = new int[]{
			16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968805, 2130968806,
			2130968810, 2130968811, 2130968814, 2130968815, 2130968816, 2130968818, 2130968819, 2130968820,
			2130968821, 2130968822, 2130968823, 2130968824, 2130968829, 2130968830, 2130968831, 2130968833,
			2130968849, 2130968850, 2130968851, 2130968852, 2130968853, 2130968854, 2130968855, 2130969060,
			2130969187, 2130969201, 2130969205, 2130969617, 2130969640, 2130969648, 2130969658, 2130969816,
			2130969831
	};
	/**
	 * Seven entries, positions 0 to 6.
	 */
	public static final int[] styleable_m1 = new int[]{
			2130968804, 2130968825, 2130968826, 2130968827, 2130969637, 2130969670, 2130969671
	};
	public static final int[] styleable_n1 = new int[]{
			2130969221, 2130969223, 2130969224
	};
	public static final int[] styleable_r1 = new int[]{
			2130968845, 2130968848
	};
	public static final int[] styleable_u1 = new int[]{
			2130968846, 2130969404, 2130969638
	};
	/**
	 * 24 entries, positions 0 to 23.
	 */
	public static final int[] styleable_y1 = new int[]{
			2130968860, 2130968861, 2130968862, 2130968954, 2130969076, 2130969077, 2130969078, 2130969079,
			2130969080, 2130969081, 2130969082, 2130969083, 2130969093, 2130969158, 2130969429, 2130969625,
			2130969627, 2130969715, 2130969865, 2130969867, 2130969868, 2130969875, 2130969878, 2130969881
	};
	public static final int[] styleable_X1 = new int[]{
			2130969280, 2130969281
	};
	public static final int[] styleable_a2 = new int[]{
			16843173, 16843551, 16844359, 2130968667, 2130969265
	};
	public static final int[] styleable_b2 = new int[]{
			16843015, 2130968766, 2130968776, 2130968777
	};
	/**
	 * 124 entries, positions 0 to 123. styleable_f2 and styleable_d2 share most of its ids, but
	 * not always at the same positions, because each has ids the others lack ahead of the shared
	 * ones. For example, 16843071 is entry 11 here and in styleable_f2 but entry 16 in
	 * styleable_d2.
	 */
	public static final int[] styleable_c2 = new int[]{
			16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
			16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556,
			16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968671, 2130968674,
			2130968723, 2130968724, 2130968725, 2130968798, 2130968936, 2130968937, 2130969023, 2130969126,
			2130969127, 2130969128, 2130969129, 2130969130, 2130969131, 2130969132, 2130969133, 2130969134,
			2130969135, 2130969136, 2130969137, 2130969138, 2130969140, 2130969141, 2130969142, 2130969143,
			2130969144, 2130969177, 2130969282, 2130969283, 2130969284, 2130969285, 2130969286, 2130969287,
			2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293, 2130969294, 2130969295,
			2130969296, 2130969297, 2130969298, 2130969299, 2130969300, 2130969301, 2130969302, 2130969303,
			2130969304, 2130969305, 2130969306, 2130969307, 2130969308, 2130969309, 2130969310, 2130969311,
			2130969312, 2130969313, 2130969314, 2130969315, 2130969316, 2130969317, 2130969318, 2130969319,
			2130969320, 2130969321, 2130969322, 2130969323, 2130969324, 2130969325, 2130969326, 2130969327,
			2130969329, 2130969330, 2130969331, 2130969332, 2130969333, 2130969334, 2130969335, 2130969336,
			2130969337, 2130969340, 2130969345, 2130969513, 2130969514, 2130969563, 2130969570, 2130969576,
			2130969594, 2130969595, 2130969596, 2130969907, 2130969909, 2130969911, 2130969930
	};
	/**
	 * 115 entries, positions 0 to 114. Five extra ids (16842965 to 16842969) near the start push
	 * the ids it shares with styleable_c2 to later positions than in that array.
	 */
	public static final int[] styleable_d2 = new int[]{
			16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16842996, 16842997,
			16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843699,
			16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130968723, 2130968724, 2130968725,
			2130968798, 2130968837, 2130968838, 2130968839, 2130968840, 2130968841, 2130968933, 2130968936,
			2130968937, 2130969126, 2130969127, 2130969128, 2130969129, 2130969130, 2130969131, 2130969132,
			2130969133, 2130969134, 2130969135, 2130969136, 2130969137, 2130969138, 2130969140, 2130969141,
			2130969142, 2130969143, 2130969144, 2130969177, 2130969274, 2130969282, 2130969283, 2130969284,
			2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969292,
			2130969293, 2130969294, 2130969295, 2130969296, 2130969297, 2130969298, 2130969299, 2130969300,
			2130969301, 2130969302, 2130969303, 2130969304, 2130969305, 2130969306, 2130969307, 2130969308,
			2130969309, 2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 2130969315, 2130969316,
			2130969317, 2130969318, 2130969319, 2130969320, 2130969321, 2130969322, 2130969323, 2130969324,
			2130969325, 2130969326, 2130969327, 2130969329, 2130969330, 2130969331, 2130969332, 2130969333,
			2130969334, 2130969335, 2130969336, 2130969337, 2130969340, 2130969341, 2130969345
	};
	public static final int[] styleable_e2 = new int[]{
			2130968939, 2130969575
	};
	/**
	 * 123 entries. Positions 0 to 12 match styleable_c2 entry for entry. Then 16843189 and
	 * 16843190 at positions 13 and 14 push the next shared id, 16843551, from position 13 in
	 * styleable_c2 to 15 here.
	 */
	public static final int[] styleable_f2 = new int[]{
			16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
			16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554,
			16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840,
			2130968671, 2130968674, 2130968723, 2130968724, 2130968725, 2130968798, 2130968932, 2130968936,
			2130968937, 2130969006, 2130969023, 2130969126, 2130969127, 2130969128, 2130969129, 2130969130,
			2130969131, 2130969132, 2130969133, 2130969134, 2130969135, 2130969136, 2130969137, 2130969138,
			2130969140, 2130969141, 2130969142, 2130969143, 2130969144, 2130969177, 2130969282, 2130969283,
			2130969284, 2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291,
			2130969292, 2130969293, 2130969294, 2130969295, 2130969296, 2130969297, 2130969298, 2130969299,
			2130969301, 2130969302, 2130969303, 2130969304, 2130969305, 2130969306, 2130969307, 2130969308,
			2130969309, 2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 2130969315, 2130969316,
			2130969317, 2130969318, 2130969319, 2130969320, 2130969321, 2130969322, 2130969324, 2130969325,
			2130969326, 2130969327, 2130969329, 2130969330, 2130969331, 2130969332, 2130969333, 2130969334,
			2130969335, 2130969336, 2130969337, 2130969340, 2130969345, 2130969513, 2130969514, 2130969563,
			2130969570, 2130969576, 2130969596, 2130969703, 2130969909, 2130969911
	};
	public static final int[] styleable_g2 = new int[]{
			2130969264, 2130969713
	};
	/**
	 * Seven entries, positions 0 to 6.
	 */
	public static final int[] styleable_h2 = new int[]{
			16842931, 2130969277, 2130969278, 2130969279, 2130969328, 2130969338, 2130969339
	};
	public static final int[] styleable_i2 = new int[]{
			2130968682, 2130968982, 2130968983, 2130968984, 2130968985, 2130968986, 2130968987, 2130968989,
			2130968990, 2130968991, 2130969460
	};
	public static final int[] styleable_j2 = new int[]{
			2130968680, 2130968681, 2130968722, 2130968868, 2130969028, 2130969162, 2130969679, 2130969837
	};
	/**
	 * A single entry, the id 2130969044, which longer arrays such as styleable_a, styleable_k and
	 * styleable_Q also hold at other positions.
	 */
	public static final int[] styleable_k2 = new int[]{
			2130969044
	};
	public static final int[] styleable_l2 = new int[]{
			2130968859, 2130969044, 2130969084, 2130969085, 2130969187, 2130969658, 2130969662
	};
	public static final int[] styleable_m2 = new int[]{
			2130968726, 2130968727
	};
	/**
	 * 17 entries, positions 0 to 16.
	 */
	public static final int[] styleable_p2 = new int[]{
			16842766, 2130968703, 2130968704, 2130968741, 2130969044, 2130969060, 2130969101, 2130969102,
			2130969187, 2130969199, 2130969428, 2130969590, 2130969617, 2130969640, 2130969648, 2130969658,
			2130969919
	};
	/**
	 * A single entry, equal to the first entry of styleable_m2, so position 0 reads the same id in
	 * both arrays.
	 */
	public static final int[] styleable_F2 = new int[]{
			2130968726
	};
	public static final int[] styleable_H2 = new int[]{
			2130969253, 2130969351
	};
	public static final int[] styleable_I2 = new int[]{
			2130969147, 2130969148, 2130969149, 2130969150, 2130969151, 2130969152, 2130969153, 2130969154
	};
	public static final int[] styleable_J2 = new int[]{
			16844082, 16844083, 16844095, 16844143, 16844144, 2130969145, 2130969155, 2130969156, 2130969157,
			2130969916
	};
	public static final int[] styleable_K2 = new int[]{
			16843017, 16843264, 2130969160
	};
	/**
	 * Three entries. styleable_P2 holds the same ids without 16842960, so 16842961 is position 2
	 * here and 1 there.
	 */
	public static final int[] styleable_O2 = new int[]{
			16842755, 16842960, 16842961
	};
	public static final int[] styleable_P2 = new int[]{
			16842755, 16842961
	};
	/**
	 * Twelve entries, positions 0 to 11.
	 */
	public static final int[] styleable_Q2 = new int[]{
			16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048,
			16844049, 16844050, 16844051
	};
	public static final int[] styleable_R2 = new int[]{
			16843173, 16844052
	};
	public static final int[] styleable_S2 = new int[]{
			2130968669, 2130968738, 2130968760, 2130968955, 2130968977, 2130969214, 2130969215, 2130969216,
			2130969217, 2130969545, 2130969619, 2130969620, 2130969622, 2130969932
	};
	/**
	 * Eight entries. Seven of them also run through styleable_S at positions 14 to 20, but
	 * 2130969552 sits among them here. As a result, 2130969554 is position 7 here and 20 in
	 * styleable_S.
	 */
	public static final int[] styleable_T2 = new int[]{
			2130969373, 2130969374, 2130969375, 2130969547, 2130969549, 2130969550, 2130969552, 2130969554
	};
	/**
	 * 19 entries, positions 0 to 18.
	 */
	public static final int[] styleable_U2 = new int[]{
			16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559,
			16843560, 16843770, 16843840, 2130968981, 2130969161, 2130969513, 2130969515, 2130969907, 2130969909,
			2130969911
	};
	/**
	 * 21 entries. It and styleable_X2 agree on positions 0 to 15 and then differ. Position 16
	 * holds 2130969934 here but 2130969933 in styleable_X2, and position 20 holds 2130969938 here
	 * but 2130969937 there.
	 */
	public static final int[] styleable_V2 = new int[]{
			16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
			16843840, 2130968981, 2130969161, 2130969513, 2130969515, 2130969909, 2130969911, 2130969934,
			2130969935, 2130969936, 2130969937, 2130969938
	};
	/**
	 * Twelve entries, positions 0 to 11.
	 */
	public static final int[] styleable_W2 = new int[]{
			2130968981, 2130969023, 2130969161, 2130969262, 2130969515, 2130969563, 2130969565, 2130969566,
			2130969567, 2130969568, 2130969672, 2130969909
	};
	public static final int[] styleable_X2 = new int[]{
			16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
			16843840, 2130968981, 2130969161, 2130969513, 2130969515, 2130969909, 2130969911, 2130969933,
			2130969934, 2130969935, 2130969936, 2130969937
	};
	/**
	 * 13 entries, positions 0 to 12.
	 */
	public static final int[] styleable_Y2 = new int[]{
			2130969161, 2130969515, 2130969516, 2130969517, 2130969537, 2130969539, 2130969540, 2130969913,
			2130969914, 2130969915, 2130969927, 2130969928, 2130969929
	};
	/**
	 * 76 entries, positions 0 to 75.
	 */
	public static final int[] styleable_Z2 = new int[]{
			16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702,
			2130968723, 2130968724, 2130968725, 2130968798, 2130968936, 2130968937, 2130969177, 2130969282,
			2130969283, 2130969284, 2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290,
			2130969291, 2130969292, 2130969293, 2130969294, 2130969295, 2130969296, 2130969297, 2130969298,
			2130969299, 2130969300, 2130969301, 2130969302, 2130969303, 2130969304, 2130969305, 2130969306,
			2130969307, 2130969308, 2130969309, 2130969310, 2130969311, 2130969312, 2130969313, 2130969314,
			2130969315, 2130969317, 2130969318, 2130969319, 2130969320, 2130969321, 2130969322, 2130969323,
			2130969324, 2130969325, 2130969326, 2130969327, 2130969329, 2130969330, 2130969331, 2130969332,
			2130969333, 2130969334, 2130969335, 2130969336, 2130969337, 2130969340, 2130969345, 2130969427,
			2130969432, 2130969462, 2130969466
	};
	/**
	 * Nine entries, positions 0 to 8.
	 */
	public static final int[] styleable_a3 = new int[]{
			16842927, 16842948, 16843046, 16843047, 16843048, 2130969012, 2130969017, 2130969439, 2130969656
	};
	public static final int[] styleable_b3 = new int[]{
			16842931, 16842996, 16842997, 16843137
	};
	public static final int[] styleable_c3 = new int[]{
			2130969218, 2130969222, 2130969903
	};
	public static final int[] styleable_g3 = new int[]{
			16843436, 16843437
	};
	public static final int[] styleable_h3 = new int[]{
			2130968696, 2130968697, 2130968698, 2130968699, 2130968703
	};
	public static final int[] styleable_i3 = new int[]{
			2130969376, 2130969377, 2130969378, 2130969379, 2130969380, 2130969381
	};
	public static final int[] styleable_j3 = new int[]{
			16843296, 16843916, 2130969036, 2130969665, 2130969666, 2130969667, 2130969668
	};
	/**
	 * 22 entries, positions 0 to 21.
	 */
	public static final int[] styleable_r3 = new int[]{
			16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968703, 2130968704, 2130968965,
			2130969044, 2130969200, 2130969202, 2130969203, 2130969204, 2130969206, 2130969207, 2130969617,
			2130969640, 2130969648, 2130969716, 2130969717, 2130969880
	};
	public static final int[] styleable_M3 = new int[]{
			16842766, 2130968803, 2130969637, 2130969671
	};
	public static final int[] styleable_R3 = new int[]{
			16843277, 2130968703, 2130968994, 2130968995, 2130968996, 2130968997, 2130969532, 2130969601,
			2130969949, 2130969950, 2130969951
	};
	public static final int[] styleable_b4 = new int[]{
			16843191, 16843192, 16843193, 16843194, 2130969234, 2130969246, 2130969247, 2130969254,
			2130969255, 2130969260
	};
	/**
	 * 13 entries. The pair 2130969640 and 2130969648 sits at positions 8 and 9.
	 */
	public static final int[] styleable_m4 = new int[]{
			16843237, 2130968781, 2130968805, 2130968807, 2130968808, 2130968809, 2130968810, 2130969617,
			2130969640, 2130969648, 2130969707, 2130969716, 2130969717
	};
	/**
	 * Eleven entries. It begins with the same two ids as styleable_b2. 2130968776 is position 5
	 * here, 2 in styleable_b2 and 0 in styleable_A4.
	 */
	public static final int[] styleable_n4 = new int[]{
			16843015, 2130968766, 2130968768, 2130968770, 2130968771, 2130968776, 2130968797, 2130968812,
			2130969062, 2130969069, 2130969921
	};
	public static final int[] styleable_y4 = new int[]{
			2130969708, 2130969709
	};
	public static final int[] styleable_z4 = new int[]{
			2130969013, 2130969015, 2130969016, 2130969018, 2130969271
	};
	public static final int[] styleable_A4 = new int[]{
			2130968776, 2130969921
	};
	/**
	 * Two entries. The same pair also appears side by side in styleable_S, styleable_w0,
	 * styleable_r3, styleable_h5 and others.
	 */
	public static final int[] styleable_D4 = new int[]{
			2130969640, 2130969648
	};
	public static final int[] styleable_G4 = new int[]{
			2130969841, 2130969842, 2130969843, 2130969844, 2130969898, 2130969899, 2130969900
	};
	/**
	 * Shares its last two ids with styleable_L4 at the same positions, 1 and 2. Only position 0
	 * differs: 16843958 here, 16842804 there.
	 */
	public static final int[] styleable_H4 = new int[]{
			16843958, 16844159, 2130969350
	};
	public static final int[] styleable_L4 = new int[]{
			16842804, 16844159, 2130969350
	};
	public static final int[] styleable_P4 = new int[]{
			2130968703, 2130968847, 2130969263
	};
	public static final int[] styleable_Q4 = new int[]{
			2130969369, 2130969371, 2130969526, 2130969725, 2130969866
	};
	public static final int[] styleable_W4 = new int[]{
			16842766, 16842960, 16843156, 16843230, 16843231, 16843232
	};
	/**
	 * 23 entries, positions 0 to 22.
	 */
	public static final int[] styleable_X4 = new int[]{
			16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
			16843235, 16843236, 16843237, 16843375, 2130968592, 2130968612, 2130968614, 2130968668, 2130968940,
			2130969206, 2130969207, 2130969535, 2130969654, 2130969888
	};
	public static final int[] styleable_Y4 = new int[]{
			16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969589, 2130969718
	};
	public static final int[] styleable_Z4 = new int[]{
			2130969467, 2130969468, 2130969469, 2130969470, 2130969471, 2130969472
	};
	public static final int[] styleable_a5 = new int[]{
			2130968671, 2130968674, 2130969023, 2130969512, 2130969514, 2130969563, 2130969594, 2130969595,
			2130969596, 2130969909
	};
	public static final int[] styleable_b5 = new int[]{
			2130969538, 2130969541
	};
	public static final int[] styleable_c5 = new int[]{
			2130968677, 2130968978, 2130969274, 2130969473, 2130969513, 2130969659
	};
	public static final int[] styleable_d5 = new int[]{
			2130968998, 2130969275
	};
	public static final int[] styleable_e5 = new int[]{
			2130969768, 2130969769, 2130969770
	};
	public static final int[] styleable_f5 = new int[]{
			16843093, 16843097, 16843173, 2130969372, 2130969640
	};
	/**
	 * 16 entries, positions 0 to 15.
	 */
	public static final int[] styleable_g5 = new int[]{
			2130968615, 2130968703, 2130969044, 2130969232, 2130969233, 2130969238, 2130969239, 2130969243,
			2130969244, 2130969245, 2130969257, 2130969258, 2130969259, 2130969260, 2130969268, 2130969457
	};
	public static final int[] styleable_h5 = new int[]{
			2130969180, 2130969241, 2130969459, 2130969547, 2130969552, 2130969554, 2130969640, 2130969648
	};
	/**
	 * 36 entries, positions 0 to 35.
	 */
	public static final int[] styleable_i5 = new int[]{
			16842931, 16842964, 16842973, 16843039, 2130968744, 2130969015, 2130969016, 2130969034,
			2130969044, 2130969180, 2130969233, 2130969235, 2130969237, 2130969238, 2130969239, 2130969240,
			2130969245, 2130969246, 2130969247, 2130969248, 2130969249, 2130969250, 2130969251, 2130969252,
			2130969256, 2130969258, 2130969260, 2130969261, 2130969457, 2130969640, 2130969648, 2130969719,
			2130969720, 2130969721, 2130969722, 2130969889
	};
	public static final int[] styleable_Q5 = new int[]{
			2130968844, 2130969766
	};
	/**
	 * 19 entries, positions 0 to 18.
	 */
	public static final int[] styleable_R5 = new int[]{
			2130968684, 2130969020, 2130969021, 2130969022, 2130969349, 2130969423, 2130969431, 2130969518,
			2130969530, 2130969543, 2130969618, 2130969687, 2130969688, 2130969689, 2130969690, 2130969691,
			2130969890, 2130969891, 2130969892
	};
	public static final int[] styleable_S5 = new int[]{
			16843126, 16843465, 2130969544
	};
	public static final int[] styleable_T5 = new int[]{
			2130969704
	};
	public static final int[] styleable_U5 = new int[]{
			16842972, 16843551, 2130969316, 2130969513, 2130969930
	};
	public static final int[] styleable_V5 = new int[]{
			2130969404
	};
	public static final int[] styleable_X5 = new int[]{
			2130969464, 2130969922
	};
	public static final int[] styleable_Y5 = new int[]{
			2130969546, 2130969553
	};
	/**
	 * Twelve entries, positions 0 to 11.
	 */
	public static final int[] styleable_Z5 = new int[]{
			16842948, 16842987, 16842993, 2130969103, 2130969104, 2130969105, 2130969106, 2130969107,
			2130969276, 2130969616, 2130969677, 2130969693
	};
	public static final int[] styleable_b6 = new int[]{
			2130969227
	};
	public static final int[] styleable_d6 = new int[]{
			2130968733
	};
	/**
	 * 13 entries, positions 0 to 12.
	 */
	public static final int[] styleable_f6 = new int[]{
			16842804, 16843087, 16843088, 2130968703, 2130968999, 2130969002, 2130969044, 2130969159,
			2130969188, 2130969526, 2130969716, 2130969717, 2130969864
	};
	/**
	 * 29 entries, positions 0 to 28.
	 */
	public static final int[] styleable_g6 = new int[]{
			16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968672, 2130968673,
			2130968686, 2130968693, 2130968703, 2130968849, 2130968930, 2130969001, 2130969164, 2130969180,
			2130969188, 2130969208, 2130969273, 2130969597, 2130969598, 2130969628, 2130969629, 2130969630,
			2130969723, 2130969732, 2130969920, 2130969931
	};
	public static final int[] styleable_h6 = new int[]{
			2130968960, 2130968961, 2130968962, 2130968963, 2130968964, 2130968966, 2130968967, 2130968968,
			2130968969, 2130968970
	};
	public static final int[] styleable_s6 = new int[]{
			2130968947, 2130968948, 2130968949, 2130968950, 2130968951, 2130968952, 2130968953, 2130969640,
			2130969648, 2130969716, 2130969717
	};
	public static final int[] styleable_t6 = new int[]{
			16843039, 16843040, 16843840, 2130968703, 2130968728, 2130968958, 2130969640, 2130969648
	};
	/**
	 * 30 entries, positions 0 to 29.
	 */
	public static final int[] styleable_z6 = new int[]{
			16842766, 16842788, 16843078, 16843486, 16843487, 2130969178, 2130969179, 2130969266, 2130969267,
			2130969465, 2130969838, 2130969839, 2130969840, 2130969845, 2130969846, 2130969847, 2130969851,
			2130969852, 2130969853, 2130969854, 2130969855, 2130969859, 2130969860, 2130969861, 2130969894,
			2130969895, 2130969896, 2130969901, 2130969902, 2130969903
	};
	public static final int[] styleable_A6 = new int[]{
			2130969674, 2130969675, 2130969676
	};
	public static final int[] styleable_B6 = new int[]{
			16843039, 2130968613, 2130968675, 2130968700, 2130968703, 2130968704, 2130969044, 2130969424,
			2130969640, 2130969648
	};
	public static final int[] styleable_M6 = new int[]{
			16842930, 16843126, 16843131, 16843362, 2130969584
	};
	public static final int[] styleable_N6 = new int[]{
			16842960, 2130968938
	};
	/**
	 * Same six ids as styleable_h, held in a separate array object.
	 */
	public static final int[] styleable_O6 = new int[]{
			16843036, 16843156, 16843157, 16843158, 16843532, 16843533
	};
	public static final int[] styleable_P6 = new int[]{
			16843161
	};
	public static final int[] styleable_Q6 = new int[]{
			2130969003
	};
	/**
	 * 14 entries, positions 0 to 13.
	 */
	public static final int[] styleable_R6 = new int[]{
			16843044, 16843045, 16843074, 2130969660, 2130969686, 2130969733, 2130969734, 2130969736,
			2130969848, 2130969849, 2130969850, 2130969893, 2130969905, 2130969906
	};
	public static final int[] styleable_S6 = new int[]{
			2130969921
	};
	public static final int[] styleable_T6 = new int[]{
			16842754, 16842994, 16843087
	};
	/**
	 * 27 entries. The ids climb by one almost throughout, stepping over 2130969759 and 2130969762.
	 */
	public static final int[] styleable_U6 = new int[]{
			2130969737, 2130969738, 2130969739, 2130969740, 2130969741, 2130969742, 2130969743, 2130969744,
			2130969745, 2130969746, 2130969747, 2130969748, 2130969749, 2130969750, 2130969751, 2130969752,
			2130969753, 2130969754, 2130969755, 2130969756, 2130969757, 2130969758, 2130969760, 2130969761,
			2130969763, 2130969764, 2130969765
	};
	/**
	 * 16 entries, positions 0 to 15.
	 */
	public static final int[] styleable_V6 = new int[]{
			16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
			16843108, 16843692, 16844165, 2130969146, 2130969156, 2130969771, 2130969826
	};
	public static final int[] styleable_j7 = new int[]{
			2130969821
	};
	/**
	 * 74 entries, positions 0 to 73. 73 is also the largest value of any index constant in this
	 * class (index_F8).
	 */
	public static final int[] styleable_l7 = new int[]{
			16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968749, 2130968750,
			2130968751, 2130968752, 2130968753, 2130968754, 2130968755, 2130968756, 2130968757, 2130968758,
			2130968759, 2130968971, 2130968972, 2130968973, 2130968974, 2130968975, 2130968976, 2130968979,
			2130968980, 2130969050, 2130969051, 2130969052, 2130969053, 2130969054, 2130969055, 2130969056,
			2130969057, 2130969063, 2130969064, 2130969065, 2130969066, 2130969067, 2130969068, 2130969070,
			2130969071, 2130969075, 2130969182, 2130969183, 2130969184, 2130969185, 2130969191, 2130969192,
			2130969193, 2130969194, 2130969558, 2130969559, 2130969560, 2130969561, 2130969562, 2130969572,
			2130969573, 2130969574, 2130969586, 2130969587, 2130969588, 2130969640, 2130969648, 2130969696,
			2130969697, 2130969698, 2130969699, 2130969700, 2130969701, 2130969702, 2130969729, 2130969730,
			2130969731
	};
	public static final int[] styleable_G8 = new int[]{
			16842804, 2130969058, 2130969059
	};
	/**
	 * 30 entries. The six ids from 2130968941 to 2130968946 sit here at positions 5 to 10 and in
	 * styleable_a at positions 3 to 8.
	 */
	public static final int[] styleable_K8 = new int[]{
			16842927, 16843072, 2130968767, 2130968857, 2130968858, 2130968941, 2130968942, 2130968943,
			2130968944, 2130968945, 2130968946, 2130969368, 2130969370, 2130969425, 2130969457, 2130969524,
			2130969525, 2130969584, 2130969724, 2130969726, 2130969727, 2130969865, 2130969869, 2130969870,
			2130969871, 2130969872, 2130969873, 2130969874, 2130969876, 2130969877
	};
	public static final int[] styleable_L8 = new int[]{
			16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968703, 2130969657
	};
	/**
	 * Twelve entries, positions 0 to 11.
	 */
	public static final int[] styleable_M8 = new int[]{
			16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560,
			16843770, 16843840, 2130969907
	};
	/**
	 * Eleven entries, positions 0 to 10.
	 */
	public static final int[] styleable_N8 = new int[]{
			16842960, 2130968692, 2130968934, 2130968935, 2130969039, 2130969275, 2130969510, 2130969563,
			2130969694, 2130969908, 2130969910
	};
	public static final int[] styleable_O8 = new int[]{
			2130968938, 2130969610, 2130969611, 2130969612, 2130969613
	};
	public static final int[] styleable_P8 = new int[]{
			16842752, 16842970, 2130969548, 2130969551, 2130969836
	};
	public static final int[] styleable_Q8 = new int[]{
			16842964, 2130968703, 2130968704
	};
	public static final int[] styleable_R8 = new int[]{
			16842948
	};
	/**
	 * Three entries. Its first id, 16842960, also appears in styleable_i, styleable_N6,
	 * styleable_N8 and styleable_W4. It is position 0 in each of those except styleable_W4, where
	 * it is position 1.
	 */
	public static final int[] styleable_S8 = new int[]{
			16842960, 16842994, 16842995
	};
}
