package mkc.drivelinq.comm;

import android.text.format.Time;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

import mkc.drivelinq.comm.pdnpackets.in.CodeMessages;
import mkc.drivelinq.comm.pdnpackets.in.CommonTextCfg;
import mkc.drivelinq.comm.pdnpackets.in.Customer;
import mkc.drivelinq.comm.pdnpackets.in.EncryptKey;
import mkc.drivelinq.comm.pdnpackets.in.ExtTermCfg;
import mkc.drivelinq.comm.pdnpackets.in.FormConfig;
import mkc.drivelinq.comm.pdnpackets.in.FormField;
import mkc.drivelinq.comm.pdnpackets.in.GateEncryptKey;
import mkc.drivelinq.comm.pdnpackets.in.MDTSync;
import mkc.drivelinq.comm.pdnpackets.in.QueryMessages;
import mkc.drivelinq.comm.pdnpackets.in.ReqConfig;
import mkc.drivelinq.comm.pdnpackets.in.TimeZoneInfo;
import mkc.drivelinq.comm.pdnpackets.in.VdmArroPairedinfo;
import mkc.drivelinq.comm.pdnpackets.in.VdmArroPairing;
import mkc.drivelinq.comm.pdnpackets.in.VdmLocRecord;
import mkc.drivelinq.comm.pdnpackets.in.VdmManifestRecord;
import mkc.drivelinq.comm.pdnpackets.in.VoiceReqText;
import mkc.drivelinq.comm.pdnpackets.in.ZoneRecord;
import mkc.drivelinq.comm.pdnpackets.in.ZoneText;
import mkc.drivelinq.comm.pdnpackets.in.inBidItem;
import mkc.drivelinq.comm.pdnpackets.in.inBidOffer;
import mkc.drivelinq.comm.pdnpackets.in.inCommandMsg;
import mkc.drivelinq.comm.pdnpackets.in.inFormRequest;
import mkc.drivelinq.comm.pdnpackets.in.inJobCancel;
import mkc.drivelinq.comm.pdnpackets.in.inJobOffer;
import mkc.drivelinq.comm.pdnpackets.in.inMessageResponse;
import mkc.drivelinq.comm.pdnpackets.in.inPos;
import mkc.drivelinq.comm.pdnpackets.in.inStatusReq;
import mkc.drivelinq.comm.pdnpackets.in.inSystemBroadcast;
import mkc.drivelinq.comm.pdnpackets.in.inSystemConfig;
import mkc.drivelinq.comm.pdnpackets.in.inSystemControl;
import mkc.drivelinq.comm.pdnpackets.in.inTerminalConfig;
import mkc.drivelinq.comm.pdnpackets.in.inTextMessage;
import mkc.drivelinq.comm.pdnpackets.in.inTripId;
import mkc.drivelinq.comm.pdnpackets.in.inVehDataMsg;
import mkc.drivelinq.comm.pdnpackets.in.inVoiceGrant;
import mkc.drivelinq.comm.pdnpackets.in.inZonePosition;
import mkc.drivelinq.comm.pdnpackets.in.serviceLocation;
import mkc.drivelinq.comm.pdnpackets.in.serviceType;
import mkc.drivelinq.transactions.AmountData;

public class InPacketParser {
	private Time time = new Time();
	private CommUtils utils;

	public InPacketParser(long l) {
		utils = new CommUtils(l);
	}

	public LinkHeader parseWrapper(char buff[]) {
		// Get it off the wire
		LinkHeader lh = new LinkHeader();
		lh.PacketLen = utils.getShort(buff, 1);
		if ((buff[3] & ComConst.PKT_FLAG_ACK_EXP) == ComConst.PKT_FLAG_ACK_EXP) lh.AckExpected = true;
		if ((buff[3] & ComConst.PKT_FLAG_LINK) == ComConst.PKT_FLAG_LINK) lh.LinkMsg = true;
		if ((buff[3] & ComConst.PKT_FLAG_GPRS) == ComConst.PKT_FLAG_GPRS) lh.GprsMsg = true;
		int hdrszoff = 4;
		if ((buff[3] & ComConst.PKT_FLAG_CRC) == ComConst.PKT_FLAG_CRC) {
			lh.CrcAppeneded = true;
			hdrszoff = 6;
		}
		if ((buff[3] & ComConst.PKT_FLAG_DIR) != ComConst.PKT_FLAG_DIR) lh.Inbound = true;
		lh.RetryCount = buff[3] & 0x07;
		lh.ModCount = buff[4];
		char mpkt[] = new char[lh.PacketLen];
		// Skip the header and checksum
		System.arraycopy(buff, 5, mpkt, 0, lh.PacketLen - hdrszoff);
		lh.Pkt = mpkt;
		return lh;
	}

	public LinkPacket parseLinkMsg(char buff[]) {
		// Get it off the wire
		LinkPacket lp = new LinkPacket();
		lp.Type = buff[0];
		switch (lp.Type) {
		case 'P': {
			lp.VehId = utils.getShort(buff, 1);
			lp.DependData = utils.getShort(buff, 3);
			break;
		}
		case 'A': {
			lp.ModCnt = buff[1];
			lp.VehId = -1;
			if (buff.length >= 4) lp.VehId = utils.getShort(buff, 2);
			break;
		}
		case 'R': {
			lp.VehId = utils.getShort(buff, 1);
			lp.DependData = utils.getShort(buff, 3);
			break;
		}
		case 'I': {
			if ((buff[1] & 0x01) == 0x01) lp.SendKeepAlive = true;
			lp.PingTime = buff[2] * 15000;
			break;
		}
		}
		return lp;
	}

	public DataPacket parseDataPacket(char buff[]) {
		// Get it off the wire
		DataPacket dp = new DataPacket();
		dp.PacketType = buff[0];
		if ((buff[1] & ComConst.PKT_FLAG_TIMED) == ComConst.PKT_FLAG_TIMED) dp.Timed = true;
		if ((buff[1] & 0x80) == 0x80) dp.Dest = true;
		if ((buff[1] & ComConst.PKT_FLAG_ZIP) == ComConst.PKT_FLAG_ZIP) dp.Zip = true;
		dp.PacketLength = utils.getShort(buff, 2);
		dp.Pkt = new char[dp.PacketLength];
		System.arraycopy(buff, 4, dp.Pkt, 0, dp.PacketLength);
		int bo = 4 + dp.PacketLength;
		if (dp.Timed) {
			dp.DisplayTime = utils.getShort(buff, bo);
			bo += 2;
		}
		if (dp.Dest) {
			dp.DestId = utils.getShort(buff, bo);
		}
		return dp;
	}

	public inTerminalConfig parseTerminalConfig(char buff[]) {
		// Get it off the wire
		int nulset = 0;
		inTerminalConfig tc = new inTerminalConfig();

		// get current time
		time.setToNow();
		tc.TimeStamp = time.toMillis(false);
		if ((buff[nulset] & 0x80) == 0x80) tc.cvdIgnored = true;
		if ((buff[nulset] & 0x40) == 0x40) tc.resetKeyTimers = true;
		tc.keyTimers.Cbook = (buff[nulset] >> 3) & 0x07;
		tc.keyTimers.Cbook *= 60;
		tc.keyTimers.Book = buff[nulset] & 0x07;
		tc.keyTimers.Book *= 60;
		nulset++;
		if ((buff[nulset] & 0x40) == 0x40) tc.allowJobReject = true;
		tc.keyTimers.Query = (buff[nulset] >> 3) & 0x07;
		tc.keyTimers.Query *= 60;
		tc.keyTimers.Update = buff[nulset] & 0x07;
		tc.keyTimers.Update *= 60;
		nulset++;

		tc.VehicleStatus = (buff[nulset] >> 6) & 0x03;
		tc.keyTimers.Advanced = (buff[nulset] >> 3) & 0x07;
		tc.keyTimers.Advanced *= 60;
		tc.keyTimers.NoShow = (buff[nulset] & 0x07);
		tc.keyTimers.NoShow *= 60;

		nulset++;
		tc.DriverId = (buff[nulset] >> 6) & 0x03;
		tc.keyTimers.Accept = (buff[nulset] >> 3) & 0x07;
		if (tc.keyTimers.Accept == 0)
			tc.keyTimers.Accept = 120;
		else
			tc.keyTimers.Accept *= 15;
		tc.keyTimers.Callout = ((buff[nulset] & 0x07) * 60);

		nulset++;
		tc.timeZoneIndex = (buff[nulset] & 0xff);

		nulset++;
		tc.cvdUnits = ((buff[nulset] & 0xff) * 10);

		nulset++;
		if ((buff[nulset] & 0x80) == 0x80) tc.GpsReporting.useTime = true;
		if ((buff[nulset] & 0x40) == 0x40)
			tc.GpsReporting.useDistance = true;
		if ((buff[nulset] & 0x10) == 0x10) tc.GpsReporting.useAndOr = true;
		if ((buff[nulset] & 0x08) == 0x08) tc.GpsReporting.useRef = true;
		if ((buff[nulset] & 0x04) == 0x04) tc.ReportMeterStats = true;
		if ((buff[nulset] & 0x02) == 0x02)
			tc.SendMeterEventsForStreet = true;
		if ((buff[nulset] & 0x01) == 0x01) tc.CompanyIdValid = true;

		nulset++;
		if ((buff[nulset] & 0x80) == 0x80)
			tc.GpsReporting.whileIdle = true;
		if ((buff[nulset] & 0x40) == 0x40)
			tc.GpsReporting.whileBooked = true;
		if ((buff[nulset] & 0x20) == 0x20)
			tc.GpsReporting.whileOnCall = true;
		if ((buff[nulset] & 0x10) == 0x10)
			tc.GpsReporting.useExtended = true;
		if ((buff[nulset] & 0x08) == 0x08) tc.FirmwareUpgrade = true;
		if ((buff[nulset] & 0x04) == 0x04) tc.DoManifest = true;
		if ((buff[nulset] & 0x02) == 0x02) tc.BroadcastFilter = true;
		if ((buff[nulset] & 0x01) == 0x01) tc.VehicleTypeValid = true;

		nulset++;
		tc.GpsReporting.reportingDistance = (buff[nulset] & 0xff) * 100;
		nulset++;
		tc.GpsReporting.reportingTime = (buff[nulset] & 0xff) * 15 * 1000;
		nulset++;
		tc.GpsReporting.referenceLatitude = utils.getLong(buff, nulset);
		nulset += 4;
		tc.GpsReporting.referenceLongitude = utils.getLong(buff, nulset);
		nulset += 4;
		tc.MeterOffForm = buff[nulset] & 0xff;
		nulset++;

		// Optional vehicle Type
		if (tc.VehicleTypeValid) {
			tc.VehicleType = utils.getLong(buff, nulset);
			nulset += 4;
		}

		// Optional Company Id
		if (tc.CompanyIdValid) {
			tc.CompanyId = (buff[nulset] & 0xff);
			nulset++;
		}

		// Optional extended flags
		if (nulset <= buff.length - 3) {
			if ((buff[nulset] & 0x80) == 0x80)
				tc.GpsReporting.useScalingFactor = true;
			if ((buff[nulset] & 0x02) == 0x02)
				tc.UseDefaultKey = true;
			if ((buff[nulset] & 0x01) == 0x01) tc.EncryptionEnabled = true;

			nulset++;

			if (tc.GpsReporting.useScalingFactor) {
				// Lets get whats available
				tc.GpsReporting.scalingFactor = utils.getShort(buff, nulset);
				if (tc.GpsReporting.scalingFactor == 0)
					tc.GpsReporting.scalingFactor = 100;
			}
		}

		return tc;
	}

	public inSystemConfig parseSystemConfig(char buff[]) {
		// Get it off the wire
		int startset = 0;
		int nulset = 0;
		int expset = 0;
		inSystemConfig sc = new inSystemConfig();

		// get current time
		time.setToNow();
		sc.TimeStamp = time.toMillis(false);

		sc.SubType = buff[startset];
		switch (sc.SubType) {
		case ReqConfig.SubType: {
			ReqConfig ob = new ReqConfig();
			ob.TimeStamp = sc.TimeStamp;

			startset++;
			ob.Info = buff[startset] & 0x0f;

			startset++;
			ob.StartRecord = utils.getShort(buff, startset);

			startset += 2;
			ob.EndRecord = utils.getShort(buff, startset);

			sc.Obj = ob;
			break;
		}
		case FormConfig.SubType: {
			FormConfig fc = new FormConfig();
			fc.TimeStamp = sc.TimeStamp;
			startset++;
			fc.Number = buff[startset];

			startset++;
			fc.Version = buff[startset];

			startset++;
			if ((buff[startset] & 0x80) == 0x80) fc.Collection = true;
			if ((buff[startset] & 0x40) == 0x40) fc.Hidden = true;
			if ((buff[startset] & 0x01) == 0x01) fc.VirtualTotal = true;

			startset++;
			fc.Type = buff[startset];

			startset++;
			fc.NumberOfFields = buff[startset];
			startset++;
			expset = startset;

			// Check for title
			nulset = utils.findNull(buff, startset);
			if (nulset > 0) {
				fc.Title = utils.charToUTF8String(buff, startset, nulset);
				expset += nulset;
			}
			// lose the null
			startset = expset + 1;

			if (fc.Collection) {
				fc.CollectionNumbers = new int[fc.NumberOfFields];
				// Grab each collection number
				for (int i = 0; i < fc.NumberOfFields; i++) {
					fc.CollectionNumbers[i] = buff[startset];
					startset++;
				}
			}
			else {
				if (fc.NumberOfFields > 0) {
					fc.Fields = new ArrayList<FormField>();
					// Grab each field
					for (int i = 0; i < fc.NumberOfFields; i++) {
						FormField ff = new FormField();
						// grab flag
						if ((buff[startset] & 0x80) == 0x80)
							ff.Hidden = true;
						if ((buff[startset] & 0x40) == 0x40)
							ff.Protected = true;
						if ((buff[startset] & 0x20) == 0x20)
							ff.Required = true;

						// get type from the flag byte
						ff.Type = buff[startset] & 0x0f;

						// get fill
						startset++;
						ff.Fill = buff[startset] & 0xff;

						// get length
						startset++;
						ff.Length = buff[startset] & 0xff;

						// Set expected next invocation Char
						startset++;
						expset = startset;

						// Grab Text
						nulset = utils.findNull(buff, startset);
						if (nulset > 0) {
							ff.Title = utils.charToUTF8String(buff, expset,
									nulset);
							expset += nulset;
						}
						// lose null
						startset = expset + 1;
						fc.Fields.add(ff);
					}
					fc.Fields.trimToSize();
				}

			}
			sc.Obj = fc;
			break;
		}
		case ZoneText.SubType: {
			ZoneText zt = new ZoneText();
			zt.TimeStamp = sc.TimeStamp;
			// skip the sub type
			startset++;
			zt.Version = buff[startset];

			startset++;
			zt.RecordCount = buff[startset];

			startset++;
			// next offset is now
			expset = startset;

			if (zt.RecordCount > 0) {
				zt.Records = new ArrayList<ZoneText.Record>();
				// Grab each record
				for (int i = 0; i < zt.RecordCount; i++) {
					ZoneText.Record rec = zt.new Record();
					if ((buff[expset] & 0x80) == 0x80) {
						rec.Set = true;
						if ((buff[expset] & 0x40) == 0x40)
							rec.GpsAppended = true;
						rec.Type = (char) (buff[expset] & 0x07);
					}
					expset++;
					rec.ZoneNumber = utils.getShort(buff, expset);
					expset += 2;
					if (rec.GpsAppended) {
						rec.Lat = utils.getFloat(buff, expset);
						expset += 4;
						rec.Lon = utils.getFloat(buff, expset);
						expset += 4;
					}
					if (rec.Set) {
						nulset = utils.findNull(buff, expset);
						if (nulset > 0) {
							rec.Text = utils.charToUTF8String(buff, expset,
									nulset);
							expset += nulset;
						}
						// lose Null
						expset++;
					}
					zt.Records.add(rec);
				}
				zt.Records.trimToSize();
			}

			sc.Obj = zt;
			break;
		}
		case CommonTextCfg.SubType: {
			CommonTextCfg ct = new CommonTextCfg();
			ct.TimeStamp = sc.TimeStamp;

			startset++;
			ct.Version = buff[startset];

			startset++;
			ct.RecordCount = buff[startset];

			startset++;
			// set first expected
			expset = startset;

			// Check if we have records
			if (ct.RecordCount > 0) {
				ct.Records = new ArrayList<CommonTextCfg.Record>();
				// Grab each record
				for (int i = 0; i < ct.RecordCount; i++) {
					CommonTextCfg.Record cr = ct.new Record();
					if ((buff[expset] & 0x80) == 0x80) {
						cr.Set = true;
					}
					cr.EscId = buff[expset] & 0x03;
					expset++;
					cr.Identifier = buff[expset];
					expset++;

					if (cr.Set) {
						nulset = utils.findNull(buff, expset);
						if (nulset > 0) {
							cr.Text = utils.charToUTF8String(buff, expset,
									nulset);
							expset += nulset;
						}
						// lose Null
						expset++;
					}

					ct.Records.add(cr);
				}
				ct.Records.trimToSize();
			}

			sc.Obj = ct;
			break;
		}

		case VoiceReqText.SubType: {
			VoiceReqText vr = new VoiceReqText();
			vr.TimeStamp = sc.TimeStamp;

			startset++;
			vr.Version = buff[startset];

			startset++;
			vr.RecordCount = buff[startset];

			startset++;
			// set first expected
			expset = startset;

			// Check if we have records
			if (vr.RecordCount > 0) {
				vr.Records = new ArrayList<VoiceReqText.Record>();
				// Grab each record
				for (int i = 0; i < vr.RecordCount; i++) {
					VoiceReqText.Record rec = vr.new Record();
					if ((buff[expset] & 0x80) == 0x80) {
						rec.Set = true;
					}
					expset++;
					rec.Identifier = buff[expset];
					expset++;

					if (rec.Set) {
						nulset = utils.findNull(buff, expset);
						if (nulset > 0) {
							rec.Text = utils.charToUTF8String(buff, expset,
									nulset);
							expset += nulset;
						}
						// lose Null
						expset++;
					}

					vr.Records.add(rec);
				}
				vr.Records.trimToSize();
			}

			sc.Obj = vr;
			break;
		}

		case CodeMessages.SubType: {
			CodeMessages cr = new CodeMessages();
			cr.TimeStamp = sc.TimeStamp;

			startset++;
			cr.Version = buff[startset];

			startset++;
			cr.RecordCount = buff[startset];

			startset++;
			// set first expected
			expset = startset;

			// Check if we have records
			if (cr.RecordCount > 0) {
				cr.Records = new ArrayList<CodeMessages.Record>();
				// Grab each record
				for (int i = 0; i < cr.RecordCount; i++) {
					CodeMessages.Record rec = cr.new Record();
					if ((buff[expset] & 0x80) == 0x80) {
						rec.Set = true;
					}
					expset++;
					rec.Identifier = buff[expset];
					expset++;

					if (rec.Set) {
						nulset = utils.findNull(buff, expset);
						if (nulset > 0) {
							rec.Text = utils.charToUTF8String(buff, expset,
									nulset);
							expset += nulset;
						}
						// lose Null
						expset++;
					}

					cr.Records.add(rec);
				}
				cr.Records.trimToSize();
			}

			sc.Obj = cr;
			break;
		}

		case TimeZoneInfo.SubType: {
			TimeZoneInfo tz = new TimeZoneInfo();
			tz.TimeStamp = sc.TimeStamp;

			startset++;
			tz.Bias = utils.getShort(buff, startset);

			startset += 2;
			tz.sBias = utils.getShort(buff, startset);

			// jump to Standard Date
			startset += 2;
			tz.sYear = buff[startset];

			startset++;
			tz.sMonth = buff[startset];
			tz.sMonth = tz.sMonth >>> 3;
			tz.sMonth = tz.sMonth & 0x0F;
			tz.sDayOfWeek = buff[startset];
			tz.sDayOfWeek = tz.sDayOfWeek & 0x07;

			startset++;
			tz.sDayOfMonth = buff[startset];
			tz.sDayOfMonth = tz.sDayOfMonth & 0x1F;

			startset++;
			tz.sHour = buff[startset];
			tz.sHour = tz.sHour & 0x3F;

			startset++;
			tz.sMinute = buff[startset];
			tz.sMinute = tz.sMinute & 0x3F;

			startset++;
			tz.sSecond = buff[startset];
			tz.sSecond = tz.sSecond & 0x3F;

			// jump to Daylight stuff
			startset++;
			tz.dBias = utils.getShort(buff, startset);

			// jump to Daylight Date
			startset += 2;
			tz.dYear = buff[startset];

			startset++;
			tz.dMonth = buff[startset];
			tz.dMonth = tz.dMonth >>> 3;
			tz.dMonth = tz.dMonth & 0x0F;
			tz.dDayOfWeek = buff[startset];
			tz.dDayOfWeek = tz.dDayOfWeek & 0x07;

			startset++;
			tz.dDayOfMonth = buff[startset];
			tz.dDayOfMonth = tz.dDayOfMonth & 0x1F;

			startset++;
			tz.dHour = buff[startset];
			tz.dHour = tz.dHour & 0x3F;

			startset++;
			tz.dMinute = buff[startset];
			tz.dMinute = tz.dMinute & 0x3F;

			startset++;
			tz.dSecond = buff[startset];
			tz.dSecond = tz.dSecond & 0x3F;

			sc.Obj = tz;
			break;
		}

		case QueryMessages.SubType: {
			QueryMessages qc = new QueryMessages();
			qc.TimeStamp = sc.TimeStamp;

			startset++;
			qc.Version = buff[startset];

			startset++;
			qc.RecordCount = buff[startset];

			startset++;
			// set first expected
			expset = startset;

			// Check if we have records
			if (qc.RecordCount > 0) {
				qc.Records = new ArrayList<QueryMessages.Record>();
				// Grab each record
				for (int i = 0; i < qc.RecordCount; i++) {
					QueryMessages.Record rec = qc.new Record();
					if ((buff[expset] & 0x80) == 0x80) {
						rec.Set = true;
					}

					expset++;
					rec.Identifier = buff[expset];
					expset++;

					if (rec.Set) {
						nulset = utils.findNull(buff, expset);
						if (nulset > 0) {
							rec.Text = utils.charToUTF8String(buff, expset,
									nulset);
							expset += nulset;
						}
						// lose Null
						expset++;
					}

					qc.Records.add(rec);
				}
				qc.Records.trimToSize();
			}

			sc.Obj = qc;
			break;
		}
		case EncryptKey.SubType: {
			EncryptKey ek = new EncryptKey();
			ek.TimeStamp = sc.TimeStamp;

			startset++;
			ek.KeyVersion = (buff[startset] * 256);
			startset++;
			ek.KeyVersion += buff[startset];
			startset++;
			ek.KeyLength = (buff[startset] * 256);
			startset++;
			ek.KeyLength += buff[startset];
			startset++;

			if (ek.KeyLength > 0) {
				ek.Key = new char[ek.KeyLength];
				// Grab each key char
				for (int i = 0; i < ek.KeyLength; i++) {
					ek.Key[i] = buff[startset];
					startset++;
				}
			}

			sc.Obj = ek;
			break;
		}
		case GateEncryptKey.SubType: {
			GateEncryptKey gk = new GateEncryptKey();
			gk.TimeStamp = sc.TimeStamp;
			startset++;
			gk.KeyVersion = (buff[startset] * 256);
			startset++;
			gk.KeyVersion += buff[startset];
			startset++;
			gk.KeyLength = (buff[startset] * 256);
			startset++;
			gk.KeyLength += buff[startset];
			startset++;

			if (gk.KeyLength > 0) {
				gk.Key = new char[gk.KeyLength];
				// Grab each key char
				for (int i = 0; i < gk.KeyLength; i++) {
					gk.Key[i] = buff[startset];
					startset++;
				}
			}

			sc.Obj = gk;
			break;
		}

		case ExtTermCfg.SubType: {
			ExtTermCfg tc = new ExtTermCfg();
			tc.TimeStamp = sc.TimeStamp;

			startset++;
			if ((buff[startset] & 0x80) == 0x80) tc.UseStoreAndForward = true;
			if ((buff[startset] & 0x40) == 0x40) tc.UseEmergency = true;
			tc.DbookTimer = (buff[startset] >>> 3) & 0x07;
			tc.DbookTimer *= 60;
			tc.BookTimer = buff[startset] & 0x07;
			tc.BookTimer *= 60;

			startset++;
			if ((buff[startset] & 0x40) == 0x40) tc.ManOnSceneUnload = true;
			if ((buff[startset] & 0x20) == 0x20) tc.ManOnSceneLoad = true;
			if ((buff[startset] & 0x08) == 0x08) tc.DriverIdSwipeOnly = true;
			tc.InfoTimer = buff[startset] & 0x07;
			tc.InfoTimer *= 60;

			startset++;
			if ((buff[startset] & 0x80) == 0x80)
				tc.MeterDisableLogoff = true;
			if ((buff[startset] & 0x40) == 0x40) tc.Code01MeterEvent = true;
			if ((buff[startset] & 0x20) == 0x20) tc.ReportMeterState = true;
			tc.MeterSource = (buff[startset] >>> 3) & 0x03;
			if ((buff[startset] & 0x04) == 0x04)
				tc.DisableCardValidation = true;

			startset++;
			if ((buff[startset] & 0x40) == 0x40)
				tc.DefaultTransactionRateFlat = true;
			if ((buff[startset] & 0x01) == 0x01)
				tc.SuspendOnMeterDisconnect = true;

			startset++;
			if ((buff[startset] & 0x08) == 0x08)
				tc.VivoUseMeterTimeOff = true;
			if ((buff[startset] & 0x04) == 0x04)
				tc.VivoSuspendOnDisconnect = true;
			if ((buff[startset] & 0x02) == 0x02) tc.VivoEnable = true;

			startset++;
			if ((buff[startset] & 0x02) == 0x02) tc.VivoSlideShow = true;

			startset++;
			if ((buff[startset] & 0x04) == 0x04) tc.GpsTrackNoComms = true;
			if ((buff[startset] & 0x02) == 0x02) tc.SuspendMeterOnGpsDisconnect = true;
			if ((buff[startset] & 0x01) == 0x01) tc.PaymentAutoApprove = true;

			sc.Obj = tc;
			break;
		}
		case MDTSync.SubType: {
			MDTSync md = new MDTSync();
			md.TimeStamp = sc.TimeStamp;

			startset++;
			md.Status = buff[startset];

			startset++;
			if ((buff[startset] & 0x01) == 0x01) md.Driver_Suspend = true;
			if ((buff[startset] & 0x02) == 0x02) md.Meter_Suspend = true;
			if ((buff[startset] & 0x04) == 0x04) md.Emergency = true;

			// skip the spare byte
			startset++;

			// set text expected
			startset++;
			expset = startset;

			// Grab Driver Identifier
			nulset = utils.findNull(buff, startset);
			if (nulset > 0) {
				md.DriverID = utils.charToUTF8String(buff, expset, nulset);
				expset += nulset;
			}

			// lose null
			startset = expset + 1;

			// Get Zone
			md.Zone = utils.getShort(buff, startset);
			startset += 2;

			// Get Zone Position
			md.Position = utils.getShort(buff, startset);
			startset += 2;

			// get Job number
			md.JobNumber = utils.getLong(buff, startset);
			startset += 4;

			// Set text expected
			expset = startset;

			// Grab Shift UUID
			nulset = utils.findNull(buff, startset);
			if (nulset > 0) {
				md.ShiftUuid = utils.charToUTF8String(buff, expset, nulset);
			}

			sc.Obj = md;
			break;
		}
		default: {
			sc = null;
			break;
		}
		}
		return sc;
	}

	public inTextMessage parseTextMessage(char[] buff) {
		// Get it off the wire
		int nulset = 0;
		inTextMessage mb = new inTextMessage();
		// get current time
		time.setToNow();
		mb.TimeStamp = time.toMillis(false);
		// get the flags
		if ((buff[nulset] & 0x80) == 0x80) mb.Alert = true;
		if ((buff[nulset] & 0x40) == 0x40) mb.Urgent = true;
		mb.Source = (buff[nulset] >> 3) & 0x07;
		mb.Destination = buff[nulset] & 0x07;

		// get the text upto the null
		nulset = utils.findNull(buff, 1);
		if (nulset > 0) {
			mb.Text = utils.charToUTF8String(buff, 1, nulset);
		}

		// lose the null and pickup rest of message
		// step past the text start offset and the null
		int i = nulset + 2;

		try {
			// get optional source
			if (mb.Source == inTextMessage.SRC_ARRO) {
				mb.OptSource = buff[i];
				mb.OptSource &= 3;
				i++;
			}
			else {
				mb.OptSource = 0;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// check if its text dest
			if (mb.Destination == inTextMessage.DES_DRIVER) {
				nulset = utils.findSeparator(buff, i);
				if (nulset > 0) {
					mb.UserId = utils.charToUTF8String(buff, i, nulset);
					i += nulset;
				}

				// and so forth
				i++;
				nulset = utils.findSeparator(buff, i);
				if (nulset > 0) {
					mb.ConversationId = utils.charToUTF8String(buff, i, nulset);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return mb;
	}

	/*
	 * Job offer: two flag bytes, the tagged job details up to a null, then the
	 * optional fields announced by the flags and, when set, by the extra flags.
	 */
	public inJobOffer parseJobOffer(char buff[]) {
		int idx = 0;
		int nulset = 0;
		inJobOffer jo = new inJobOffer();
		// get current time
		time.setToNow();
		jo.TimeStamp = time.toMillis(false);
		jo.JobNumber = jo.TimeStamp / 1000;

		if ((buff[idx] & 0x80) == 0x80) jo.ExtraInfoAppended = true;
		if ((buff[idx] & 0x40) == 0x40) jo.PickUpCoordAppended = true;
		if ((buff[idx] & 0x20) == 0x20) jo.DropOffCordAppended = true;
		if ((buff[idx] & 0x10) == 0x10) jo.MeterOffFormAppended = true;
		if ((buff[idx] & 0x08) == 0x08) jo.JobNumberAppended = true;
		if ((buff[idx] & 0x04) == 0x04) jo.Display1stLine = true;
		if ((buff[idx] & 0x02) == 0x02) jo.EtaRequired = true;
		if ((buff[idx] & 0x01) == 0x01) jo.ExtraFlagsAppended = true;

		idx++;
		if ((buff[idx] & 0x80) == 0x80) {
			jo.ManifestJob = true;
			jo.ManifestOperation = (buff[idx] >> 5) & 0x03;
			jo.ManifestType = (buff[idx] & 0x03);
		}
		if ((buff[idx] & 0x10) == 0x10) jo.PresentHoming = true;
		if ((buff[idx] & 0x08) == 0x08) jo.Forced = true;
		if ((buff[idx] & 0x04) == 0x04) jo.DefaultMeterOffFormAppended = true;

		// do the detailed Job details
		idx++;
		if (utils.findNull(buff, idx) > 0) idx += parseJobDetails(jo, buff, idx);
		idx++;

		if (jo.FirstLineText.equals("")) {
			// We don't have a first line text specified
			// Use the first line of the details
			int ix = jo.Details.indexOf("\r");
			if (ix == -1) ix = jo.Details.indexOf("\n");
			if (ix == -1) ix = jo.Details.length();
			jo.FirstLineText = jo.Details.substring(0, ix);
		}

		// if (ExtraInfoAppended)
		if (jo.ExtraInfoAppended) {
			nulset = utils.findNull(buff, idx);
			if (nulset > 0) {
				jo.ExtraInfo = utils.charToUTF8String(buff, idx, nulset);
				idx += nulset;
			}
			idx++;
		}
		// if (PickUpCoordAppended)
		if (jo.PickUpCoordAppended) {
			jo.PickLat = utils.getFloat(buff, idx);
			idx += 4;
			jo.PickLon = utils.getFloat(buff, idx);
			idx += 4;
		}
		// if (DropOffCordAppended)
		if (jo.DropOffCordAppended) {
			jo.DropLat = utils.getFloat(buff, idx);
			idx += 4;
			jo.DropLon = utils.getFloat(buff, idx);
			idx += 4;
		}
		// if (MeterOffFormAppended)
		if (jo.MeterOffFormAppended) {
			jo.MeterOffForm = buff[idx];
			idx++;
		}
		// if (JobNumberAppended)
		if (jo.JobNumberAppended) {
			jo.JobNumber = utils.getLong(buff, idx);
			idx += 4;
		}
		else {
			if (jo.TagJobNumber != -1) jo.JobNumber = jo.TagJobNumber;
		}
		// if (ManifestJob)
		if (jo.ManifestJob) {
			jo.ManifestPartNumber = utils.getLong(buff, idx);
			idx += 4;
		}

		// if (DefaultMeterOffFormAppended)
		if (jo.DefaultMeterOffFormAppended) {
			jo.DefaultMeterOffForm = buff[idx];
			idx++;
		}

		// if (ExtraFlagsAppended)
		if (jo.ExtraFlagsAppended) {
			int ExtraFlags = utils.getShort(buff, idx);
			Log.d("InPacketParser.JobOffer", String.format("ExtraFlags:0x%x", ExtraFlags));
			idx += 2;

			if ((ExtraFlags & 0x2000) == 0x2000) jo.ThirdPartyPayment = true;
			if ((ExtraFlags & 0x1000) == 0x1000) jo.TripChargesRequired = true;

			if ((ExtraFlags & 0x8000) == 0x8000) {
				// if (ManifestSortId)
				jo.ManifestSortIdAppended = true;
				jo.ManifestSortId = utils.getShort(buff, idx);
				idx += 2;
			}
			if ((ExtraFlags & 0x4000) == 0x4000) {
				// if (TERMEX4000) - GPS reporting
				jo.GPSReportingAppended = true;
				jo.GPSReporting = buff[idx] & 0xff;
				idx++;
			}

			if ((ExtraFlags & 0x0800) == 0x0800) {
				// if (TERMEX0800) Cross street
				// Find null byte
				char[] temp = new char[buff.length];
				nulset = 0;
				while (idx < buff.length && buff[idx] != 0) {
					temp[nulset] = buff[idx];
					nulset++;
					idx++;
				}
				jo.CrossStreet = utils.charToUTF8String(temp, 0, nulset);
				idx++;
			}
			if ((ExtraFlags & 0x0400) == 0x0400) {
				// if (TERMEX0400) GUID

				jo.GUIDAppended = true;
				// Find null byte
				char[] temp = new char[buff.length];
				nulset = 0;
				while (idx < buff.length && buff[idx] != 0) {
					temp[nulset] = buff[idx];
					nulset++;
					idx++;
				}
				jo.GUID = utils.charToUTF8String(temp, 0, nulset);
				idx++;
			}

			if ((ExtraFlags & 0x0200) == 0x0200) {
				// if (TERMEX0200) Timeout
				jo.TimeOutAppended = true;
				jo.TimeOut = utils.getLong(buff, idx);
				idx += 4;
			}

			if ((ExtraFlags & 0x0100) == 0x0100) {
				// if (TERMEX0100) - jobprovider
				jo.JobProviderAppended = true;
				jo.JobProvider = utils.getShort(buff, idx) & 0xff;
				idx += 2;
			}

			// if(TERMEX0040) -SignRequired
			if ((ExtraFlags & 0x0040) == 0x0040) jo.SignRequired = true;

			// if(TERMEX0080)-Arrodetails
			if ((ExtraFlags & 0x0080) == 0x0080) {
				try {
					jo.ArroDetaisAppended = true;

					// get autopay flags
					if ((buff[idx] & 0x01) == 0x01) jo.ArroAutoPayEnabled = true;
					if ((buff[idx] & 0x02) == 0x02) jo.ArroAutoPay = true;
					idx++;

					// skip two bytes
					idx += 2;

					// get passenger name
					nulset = utils.findSeparator(buff, idx);
					if (nulset > 0) {
						jo.ArroPassName = utils.charToUTF8String(buff, idx, nulset);
						idx += nulset;
					}
					idx++;

					// get card number
					nulset = utils.findSeparator(buff, idx);
					if (nulset > 0) {
						jo.ArroCardNumber = utils.charToUTF8String(buff, idx, nulset);
						idx += nulset;
					}
					idx++;

					// get tip percentage
					nulset = utils.findSeparator(buff, idx);
					if (nulset > 0) {
						jo.ArroTipPerc = utils.charToUTF8String(buff, idx, nulset);
						idx += nulset;
					}
					idx++;

					// get tip amount in cents
					nulset = utils.findSeparator(buff, idx);
					if (nulset > 0) {
						jo.ArroTipAmount = utils.charToUTF8String(buff, idx, nulset);
						idx += nulset;
					}
					idx++;

					// get no show timeout
					nulset = utils.findSeparator(buff, idx);
					if (nulset > 0)
					{
						// a value longer than two chars is stuffed and has to be unstuffed first
						if (nulset == 2)
						{
							jo.ArroNoShowTimer = utils.getShort(buff, idx);
						}
						else
						{
							char[] ttmp = unstuffData(buff, idx, nulset);
							jo.ArroNoShowTimer = utils.getShort(ttmp, 0);
						}
						idx += nulset;
					}
					idx++;

					// get arrival text
					nulset = utils.findSeparator(buff, idx);
					if (nulset > 0) {
						jo.ArroArrivalText = utils.charToUTF8String(buff, idx, nulset);
						idx += nulset;
					}
					idx++;
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			// if(TERMEX0020) -forcedstate
			if ((ExtraFlags & 0x0020) == 0x0020) {
				try {
					jo.ForcedJobStateAppended = true;
					jo.ForcedJobState = buff[idx++] & 0xff;
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}

			}
			// if(TERMEX0010) - PickupRadius
			if ((ExtraFlags & 0x0010) == 0x0010) {
				try {
					jo.PickupRadiusAppended = true;
					jo.PickupRadius = utils.getShort(buff, idx);
					idx += 2;
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			// if(TERMEX0008) - ETA
			if ((ExtraFlags & 0x0008) == 0x0008) {
				try {
					jo.ETAAppended = true;
					jo.ETA = utils.getShort(buff, idx);
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			// if(TERMEX0004) - Flag for allow multi-trip
			if ((ExtraFlags & 0x0004) == 0x0004) {
				try {
					jo.AllowMultiTrips = true;
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		return jo;
	}

	private char[] unstuffData(char[] IncBuffer, int useIdx, int Length) {
		char[] retVal = new char[Length];
		int x = 0;

		for (int indx = useIdx; indx < useIdx + Length; indx++)
		{
			// 0x10 escapes the next char, which is stored XOR 0x80
			if (IncBuffer[indx] == 0x10)
			{
				retVal[x++] = (char) (IncBuffer[++indx] ^ 0x80);
				continue;
			}
			// copy normal data
			retVal[x++] = IncBuffer[indx];
		}

		return Arrays.copyOf(retVal, x);
	}

	private int parseJobDetails(inJobOffer jo, char[] IncBuffer, int useIdx) {
		char[] tmp = new char[IncBuffer.length];
		char[] ttmp = new char[IncBuffer.length];
		int x = 0;
		int y = 0;
		char tb = 0;
		boolean isTag = false;
		int indx = useIdx;
		// 0x0E opens a tag whose next char is the tag id, 0x0F closes it;
		// text outside the tags is collected as the job details
		int limit = 0;
		while (limit < IncBuffer.length - useIdx && IncBuffer[indx] != '\u0000') {
			limit++;
			switch (IncBuffer[indx]) {
			case '\u000E': {
				x = 0;
				isTag = true;
				tb = 0;
				break;
			}
			case '\u000F': {
				if (x > 0) {
					switch (tb) {
					case '\u0006': {
						// first line
						jo.FirstLineText = utils.charToUTF8String(ttmp, 0, x);
						break;
					}
					case '\u0011': {
						// destination address
						// Remove surrounding spaces
						jo.DestAddr = utils.charToUTF8String(ttmp, 0, x).trim();
						break;
					}
					case '\u0013': {
						// Pickup time
						jo.PickUpTime = utils.charToUTF8String(ttmp, 0, x);
						break;
					}
					case '\u0012': {
						// passenger name
						jo.PassengerName = utils.charToUTF8String(ttmp, 0, x);
						break;
					}
					case '\u0005': {
						// passenger Phone Number
						jo.PassPhoneNum = utils.charToUTF8String(ttmp, 0, x);
						break;
					}
					case '\u0017': {
						// pickup address
						// Remove surrounding spaces
						jo.PickAddr = utils.charToUTF8String(ttmp, 0, x).trim();
						break;
					}
					case '\u0019': {
						// Rate
						jo.Rate = utils.charToUTF8String(ttmp, 0, x);
						break;
					}
					case '\u0018': {
						// Drop time
						jo.DropTime = utils.charToUTF8String(ttmp, 0, x);
						break;
					}
					case '$': {
						// Notes
						jo.Notes = utils.charToUTF8String(ttmp, 0, x);
						break;
					}
					case '!': {
						// Stop Address
						jo.StopAddress = utils.charToUTF8String(ttmp, 0, x);
						break;
					}
					case '#': {
						// Another Phone Number
						jo.AnotherPhone = utils.charToUTF8String(ttmp,
								0, x);
						break;
					}
					case '%': {
						// Email
						jo.eMail = utils.charToUTF8String(ttmp, 0, x);
						break;
					}
					case '"': {
						// Stop Passenger
						jo.StopPassenger = utils.charToUTF8String(ttmp,
								0, x);
						break;
					}
					case '\u0015': {
						// Amount is Locked flag
						if (ttmp[0] == 0x31) jo.AmountLocked = true;
						break;
					}
					case '\u0014': {
						// Amount type is stored in tag only
						jo.AmountType = ttmp[0];
						break;
					}
					case '\u001A': {
						// "AA" at the start marks a report of the amount without payment
						if (x > 1)
						{
							if (ttmp[0] == 'A' && ttmp[1] == 'A')
							{
								jo.NoPaymentButAmountReport = true;
							}
						}
						break;
					}
					case '\u0016': {
						// job number as decimal digits
						jo.TagJobNumber = 0;
						for (int i = 0; i < x; i++)
						{
							jo.TagJobNumber = (jo.TagJobNumber * 10) + (ttmp[i] - 0x30);
						}
						break;
					}
					case '\u0007': {
						// Anything is allowed
						// No validation performed
						jo.AccountNumber = utils.charToUTF8String(ttmp,
								0, x);
						break;
					}
					case '\u001F': {
						// Integer expected
						jo.iTagFeeAmount = AmountData.CurrencyToInt(utils.charToUTF8String(ttmp, 0, x));
						break;
					}
					case '\u001C': {
						// Integer expected
						jo.iTagTaxAmount = AmountData.CurrencyToInt(utils.charToUTF8String(ttmp, 0, x));
						break;
					}
					case ' ': {
						// Integer expected
						jo.iTagTipAmount = AmountData.CurrencyToInt(utils.charToUTF8String(ttmp, 0, x));
						break;
					}
					case '\b': {
						// Integer expected
						jo.iTagFareAmount = AmountData.CurrencyToInt(utils.charToUTF8String(ttmp, 0, x));
						if (jo.AmountType == inJobOffer.AMT_TYPE_NOT_AVAIL)
						{
							jo.AmountType = inJobOffer.AMT_TYPE_FLAT_RATE;
						}
						break;
					}
					case '\u001B': {
						// Integer expected
						jo.iTagExtrasAmount = AmountData.CurrencyToInt(utils.charToUTF8String(ttmp, 0, x));
						break;
					}
					case '\u001D': {
						// Integer expected
						jo.iTagTollsAmount = AmountData.CurrencyToInt(utils.charToUTF8String(ttmp, 0, x));
						break;
					}
					case '\u001E': {
						// Integer expected
						jo.iTagDiscountAmount = AmountData.CurrencyToInt(utils.charToUTF8String(ttmp, 0, x));
						break;
					}
					case '\t': {
						// Credit Card Number - Mask all but 4 digits
						int i;
						for (i = 0; i < x - 4; i++) {
							ttmp[i] = '*';
							tmp[y] = '*';
							y++;
						}
						jo.CardNumber = utils.charToUTF8String(ttmp, 0, x);
						System.arraycopy(ttmp, x - 4, tmp, y, 4); // Last 4 digits
						y += 4;
						break;
					}
					case '\n': {
						// Credit Card Expiry
						jo.CardExpiryDate = utils.charToUTF8String(ttmp, 0, x);
						break;
					}
					case '\u000B': {
						// Credit Card Authorisation
						jo.AuthNumber = utils.charToUTF8String(ttmp, 0, x);
						break;
					}
					case '\r': {
						// Credit Card Transaction Date
						jo.TransActionDate = utils.charToUTF8String(ttmp, 0, x);
						break;
					}
					case '\u0010': {
						// Credit Card Transaction Time
						jo.TransActionTime = utils.charToUTF8String(ttmp, 0, x);
						break;
					}
					case '\f': {
						// Credit Card Transaction Sequence Number
						jo.SequenceNumber = utils.charToUTF8String(ttmp, 0, x);
						break;
					}
					} // end Switch
				}
				x = 0;
				tb = 0;
				isTag = false;
				break;
			}
			default: {
				if (isTag && tb == 0)
				{
					// first char after the tag start is the tag id
					tb = IncBuffer[indx];
					Log.d("JobOffer", String.format("Tag: 0x%x", (int) tb));
					if (tb == 0) isTag = false;
				}
				else if (isTag) {
					ttmp[x++] = IncBuffer[indx];
					// amount type and locked flag stay out of the details text
					if (tb == '\u0014' || tb == '\u0015') {
						indx++;
						continue;
					}
					// the card number is added masked when the tag closes
					if (tb != '\t') {
						tmp[y] = IncBuffer[indx];
						y++;
					}
				}
				else {
					tmp[y] = IncBuffer[indx];
					y++;
				}
				break;
			}
			} // end switch
			indx++;
		}
		jo.Details = utils.charToUTF8String(tmp, 0, y);

		// Return number of bytes used
		return indx - useIdx;
	}

	private inJobOffer setJobFlags1(inJobOffer jo, long flags) {
		// Set the flags
		// L0
		if ((flags & 0x00000001) != 0) jo.Forced = true;
		if ((flags & 0x00000002) != 0) jo.EtaRequired = true;
		if ((flags & 0x00000004) != 0) jo.PresentHoming = true;
		if ((flags & 0x00000008) != 0) jo.ManifestJob = true;
		if ((flags & 0x00000010) != 0) jo.NoPaymentButAmountReport = true;
		if ((flags & 0x00000020) != 0)
		{
			jo.TripChargesRequired = true;
		}
		if ((flags & 0x00000040) != 0) jo.ThirdPartyPayment = true;
		if ((flags & 0x00000080) != 0) jo.SignRequired = true;

		// L1
		if ((flags & 0x00000100) != 0)
		{
			jo.ArroAutoPayEnabled = true;
		}
		if ((flags & 0x00000200) != 0)
		{
			jo.ArroAutoPay = true;
		}
		if ((flags & 0x00000400) != 0) jo.Display1stLine = true;
		if ((flags & 0x00000800) != 0) jo.SBR = true;
		if ((flags & 0x00001000) != 0) jo.AllowMultiTrips = true;

		// L2
		if ((flags & 0x00010000) != 0) jo.PickupDetailsAttached = true;
		if ((flags & 0x00020000) != 0) jo.DropoffDetailsAttached = true;
		if ((flags & 0x00040000) != 0) jo.StopDetailsAttached = true;
		if ((flags & 0x00080000) != 0) jo.PaymentDetailsAttached = true;
		if ((flags & 0x00100000) != 0) jo.ExtraDetailsAttached = true;
		if ((flags & 0x00200000) != 0) jo.ExtendedStopDetailsAttached = true;
		if ((flags & 0x00400000) != 0) jo.PassengersAttached = true;

		// Return the details
		return jo;
	}

	public inJobOffer parseDetailedJobOffer(char buff[]) {
		int indx = 0;
		int y = 0;
		inJobOffer jo = new inJobOffer();

		// get current time
		time.setToNow();
		jo.TimeStamp = time.toMillis(false);
		jo.JobNumber = jo.TimeStamp / 1000;

		// job flags
		y = utils.findSeparator(buff, indx);
		if (y > 0)
		{
			char[] ttmp = unstuffData(buff, indx, y);
			jo = setJobFlags1(jo, utils.getLong(ttmp, 0));
			indx += y;
		}
		indx++;

		y = utils.findSeparator(buff, indx);
		if (y > 0)
		{
			char[] ttmp = unstuffData(buff, indx, y);
			jo.JobNumber = utils.getLong(ttmp, 0);
			jo.JobNumberAppended = true;
			indx += y;
		}
		indx++;

		y = utils.findSeparator(buff, indx);
		if (y > 0)
		{
			char[] ttmp = unstuffData(buff, indx, y);
			jo.GUID = utils.charToUTF8String(ttmp, 0, ttmp.length);
			jo.GUIDAppended = true;
			indx += y;
		}
		indx++;

		y = utils.findSeparator(buff, indx);
		if (y > 0)
		{
			char[] ttmp = unstuffData(buff, indx, y);
			jo.PassengerName = utils.charToUTF8String(ttmp, 0, ttmp.length);
			indx += y;
		}
		indx++;

		y = utils.findSeparator(buff, indx);
		if (y > 0)
		{
			char[] ttmp = unstuffData(buff, indx, y);
			jo.PassPhoneNum = utils.charToUTF8String(ttmp, 0, ttmp.length);
			indx += y;
		}
		indx++;

		y = utils.findSeparator(buff, indx);
		if (y > 0)
		{
			char[] ttmp = unstuffData(buff, indx, y);
			// do tags in seperate function
			try {
				// do details
				parseJobDetails(jo, ttmp, 0);
			}
			catch (Exception e) {
				Log.e("JobOffer", "parseJobDetails: " + jo.Details + " error:" + e.getMessage());
				e.printStackTrace();
			}
			indx += y;
		}
		indx++;

		y = utils.findSeparator(buff, indx);
		if (y > 0)
		{
			char[] ttmp = unstuffData(buff, indx, y);
			jo.FirstLineText = utils.charToUTF8String(ttmp, 0, ttmp.length);
			indx += y;
		}
		indx++;

		y = utils.findSeparator(buff, indx);
		if (y > 0)
		{
			char[] ttmp = unstuffData(buff, indx, y);
			jo.Notes = utils.charToUTF8String(ttmp, 0, ttmp.length);
			indx += y;
		}
		indx++;

		y = utils.findSeparator(buff, indx);
		if (y > 0)
		{
			char[] ttmp = unstuffData(buff, indx, y);
			jo.ExtraInfo = utils.charToUTF8String(ttmp, 0, ttmp.length);
			jo.ExtraInfoAppended = true;
			indx += y;
		}
		indx++;

		y = utils.findSeparator(buff, indx);
		if (y > 0)
		{
			char[] ttmp = unstuffData(buff, indx, y);
			jo.CrossStreet = utils.charToUTF8String(ttmp, 0, ttmp.length);
			indx += y;
		}
		indx++;

		y = utils.findSeparator(buff, indx);
		if (y > 0)
		{
			char[] ttmp = unstuffData(buff, indx, y);
			jo.MeterOffForm = utils.getShort(ttmp, 0);
			jo.MeterOffFormAppended = true;
			indx += y;
		}
		indx++;

		y = utils.findSeparator(buff, indx);
		if (y > 0)
		{
			char[] ttmp = unstuffData(buff, indx, y);
			jo.DefaultMeterOffForm = utils.getShort(ttmp, 0);
			jo.DefaultMeterOffFormAppended = true;
			indx += y;
		}
		indx++;

		y = utils.findSeparator(buff, indx);
		if (y > 0)
		{
			char[] ttmp = unstuffData(buff, indx, y);
			jo.MeterRate = ttmp[0];
			jo.MeterRateAppended = true;
			indx += y;
		}
		indx++;

		// Get rid of spare sublists - lose null
		y = utils.findSectionEnd(buff, indx);
		if (y > 0) indx += y;
		indx++;

		if (jo.ExtraDetailsAttached)
		{
			y = utils.findSeparator(buff, indx);
			if (y > 0)
			{
				char[] ttmp = unstuffData(buff, indx, y);
				jo.ExtraDetailsFlags = utils.getLong(ttmp, 0);
				indx += y;
			}
			indx++;

			if ((jo.ExtraDetailsFlags & inJobOffer.EXTRA_FLAG_JOB_ACCEPT_TIMER) != 0)
			{
				y = utils.findSeparator(buff, indx);
				if (y > 0)
				{
					char[] ttmp = unstuffData(buff, indx, y);
					jo.TimeOut = utils.getLong(ttmp, 0);
					jo.TimeOutAppended = true;
					indx += y;
				}
				indx++;
			}

			if ((jo.ExtraDetailsFlags & inJobOffer.EXTRA_FLAG_JOB_PROVIDER) != 0)
			{
				y = utils.findSeparator(buff, indx);
				if (y > 0)
				{
					char[] ttmp = unstuffData(buff, indx, y);
					jo.JobProvider = (short) utils.getLong(ttmp, 0);
					jo.JobProviderAppended = true;
					indx += y;
				}
				indx++;
			}

			if ((jo.ExtraDetailsFlags & inJobOffer.EXTRA_FLAG_TIP_INCENTIVE) != 0)
			{
				y = utils.findSeparator(buff, indx);
				if (y > 0)
				{
					char[] ttmp = unstuffData(buff, indx, y);
					jo.TipIncentive = utils.getShort(ttmp, 0);
					jo.TipIncentiveAppended = true;
					indx += y;
				}
				indx++;
			}

			if ((jo.ExtraDetailsFlags & inJobOffer.EXTRA_FLAG_NOSHOW_TIMER) != 0)
			{
				y = utils.findSeparator(buff, indx);
				if (y > 0)
				{
					char[] ttmp = unstuffData(buff, indx, y);
					jo.ArroNoShowTimer = utils.getLong(ttmp, 0);
					indx += y;
				}
				indx++;
			}

			if ((jo.ExtraDetailsFlags & inJobOffer.EXTRA_FLAG_ARRIVAL_TEXT) != 0)
			{
				y = utils.findSeparator(buff, indx);
				if (y > 0)
				{
					char[] ttmp = unstuffData(buff, indx, y);
					jo.ArroArrivalText = utils.charToUTF8String(ttmp, 0, ttmp.length);
					indx += y;
				}
				indx++;
			}

			if ((jo.ExtraDetailsFlags & inJobOffer.EXTRA_FLAG_FORCED_JOB_STATE) != 0)
			{
				y = utils.findSeparator(buff, indx);
				if (y > 0)
				{
					char[] ttmp = unstuffData(buff, indx, y);
					jo.ForcedJobState = utils.getLong(ttmp, 0);
					jo.ForcedJobStateAppended = true;
					indx += y;
				}
				indx++;
			}

			if ((jo.ExtraDetailsFlags & inJobOffer.EXTRA_FLAG_PICKUP_RADIUS) != 0)
			{
				y = utils.findSeparator(buff, indx);
				if (y > 0)
				{
					char[] ttmp = unstuffData(buff, indx, y);
					jo.PickupRadius = utils.getLong(ttmp, 0);
					jo.PickupRadiusAppended = true;
					indx += y;
				}
				indx++;
			}

			if ((jo.ExtraDetailsFlags & inJobOffer.EXTRA_FLAG_ETA_TO_PICKUP) != 0)
			{
				y = utils.findSeparator(buff, indx);
				if (y > 0)
				{
					char[] ttmp = unstuffData(buff, indx, y);
					jo.ETA = utils.getLong(ttmp, 0);
					jo.ETAAppended = true;
					indx += y;
				}
				indx++;
			}

			if ((jo.ExtraDetailsFlags & inJobOffer.EXTRA_FLAG_SERVICE_TYPE_LIST) != 0)
			{
				y = utils.findSeparator(buff, indx);
				int size = 0;
				if (y > 0)
				{
					char[] ttmp = unstuffData(buff, indx, y);
					size = utils.getShort(ttmp, 0);
					indx += y;
				}
				indx++;

				if (size > 0)
				{
					jo.ServiceTypes = new ArrayList<serviceType>();
					for (int i = 0; i < size; i++)
					{
						serviceType st = new serviceType();
						y = utils.findSeparator(buff, indx);
						if (y > 0)
						{
							char[] ttmp = unstuffData(buff, indx, y);
							st.Name = utils.charToUTF8String(ttmp, 0, ttmp.length);
							indx += y;
						}
						indx++;

						y = utils.findSeparator(buff, indx);
						if (y > 0)
						{
							char[] ttmp = unstuffData(buff, indx, y);
							st.Type = utils.getLong(ttmp, 0);
							indx += y;
						}
						indx++;

						jo.ServiceTypes.add(st);
					}
				}
			}

			// lose the trailing list separator
			y = utils.findSectionEnd(buff, indx);
			if (y > 0) indx += y;
			indx++;
		}

		if (jo.PickupDetailsAttached)
		{
			jo.PickupDetails = new serviceLocation();

			y = utils.findSeparator(buff, indx);
			if (y > 0)
			{
				char[] ttmp = unstuffData(buff, indx, y);
				jo.PickupDetails.Address = utils.charToUTF8String(ttmp, 0, ttmp.length);
				indx += y;
			}
			indx++;

			y = utils.findSeparator(buff, indx);
			if (y > 0)
			{
				char[] ttmp = unstuffData(buff, indx, y);
				jo.PickupDetails.TimeDate = utils.charToUTF8String(ttmp, 0, ttmp.length);
				indx += y;
			}
			indx++;

			y = utils.findSeparator(buff, indx);
			if (y > 0)
			{
				char[] ttmp = unstuffData(buff, indx, y);
				jo.PickupDetails.Lat = utils.getFloat(ttmp, 0);
				indx += y;
				jo.PickLat = (float) jo.PickupDetails.Lat;
				jo.PickUpCoordAppended = true;
			}
			indx++;

			y = utils.findSeparator(buff, indx);
			if (y > 0)
			{
				char[] ttmp = unstuffData(buff, indx, y);
				jo.PickupDetails.Lon = utils.getFloat(ttmp, 0);
				indx += y;
				jo.PickLon = (float) jo.PickupDetails.Lon;
				jo.PickUpCoordAppended = true;
			}
			indx++;

			// lose the sublist null separator
			y = utils.findSectionEnd(buff, indx);
			if (y > 0) indx += y;
			indx++;
		}

		if (jo.DropoffDetailsAttached)
		{
			jo.DropoffDetails = new serviceLocation();

			y = utils.findSeparator(buff, indx);
			if (y > 0)
			{
				char[] ttmp = unstuffData(buff, indx, y);
				jo.DropoffDetails.Address = utils.charToUTF8String(ttmp, 0, ttmp.length);
				indx += y;
			}
			indx++;

			y = utils.findSeparator(buff, indx);
			if (y > 0)
			{
				char[] ttmp = unstuffData(buff, indx, y);
				jo.DropoffDetails.TimeDate = utils.charToUTF8String(ttmp, 0, ttmp.length);
				indx += y;
			}
			indx++;

			y = utils.findSeparator(buff, indx);
			if (y > 0)
			{
				char[] ttmp = unstuffData(buff, indx, y);
				jo.DropoffDetails.Lat = utils.getFloat(ttmp, 0);
				indx += y;
				jo.DropLat = (float) jo.DropoffDetails.Lat;
				jo.DropOffCordAppended = true;
			}
			indx++;

			y = utils.findSeparator(buff, indx);
			if (y > 0)
			{
				char[] ttmp = unstuffData(buff, indx, y);
				jo.DropoffDetails.Lon = utils.getFloat(ttmp, 0);
				indx += y;
				jo.DropLon = (float) jo.DropoffDetails.Lon;
				jo.DropOffCordAppended = true;
			}
			indx++;

			// lose the sublist null separator
			y = utils.findSectionEnd(buff, indx);
			if (y > 0) indx += y;
			indx++;
		}

		// Services
		if (jo.StopDetailsAttached)
		{
			int size = 0;

			y = utils.findSeparator(buff, indx);
			if (y > 0)
			{
				char[] ttmp = unstuffData(buff, indx, y);
				size = utils.getShort(ttmp, 0);
				indx += y;
			}
			indx++;

			if (size > 0)
			{
				Log.d("ParseDetailedJobOffer", "Stops:" + size);
				jo.ServiceLocations = new ArrayList<serviceLocation>();

				for (int i = 0; i < size; i++)
				{
					serviceLocation sl = new serviceLocation();

					y = utils.findSeparator(buff, indx);
					if (y > 0)
					{
						char[] ttmp = unstuffData(buff, indx, y);
						sl.Address = utils.charToUTF8String(ttmp, 0, ttmp.length);
						indx += y;
					}
					indx++;

					y = utils.findSeparator(buff, indx);
					if (y > 0)
					{
						char[] ttmp = unstuffData(buff, indx, y);
						sl.TimeDate = utils.charToUTF8String(ttmp, 0, ttmp.length);
						indx += y;
					}
					indx++;

					y = utils.findSeparator(buff, indx);
					if (y > 0)
					{
						char[] ttmp = unstuffData(buff, indx, y);
						sl.Lat = utils.getFloat(ttmp, 0);
						indx += y;
					}
					indx++;

					y = utils.findSeparator(buff, indx);
					if (y > 0)
					{
						char[] ttmp = unstuffData(buff, indx, y);
						sl.Lon = utils.getFloat(ttmp, 0);
						indx += y;
					}
					indx++;

					y = utils.findSeparator(buff, indx);
					if (y > 0)
					{
						char[] ttmp = unstuffData(buff, indx, y);
						sl.ServiceType = utils.getLong(ttmp, 0);
						indx += y;
					}
					indx++;

					y = utils.findSeparator(buff, indx);
					if (y > 0)
					{
						char[] ttmp = unstuffData(buff, indx, y);
						sl.Type = utils.getLong(ttmp, 0);
						indx += y;
					}
					indx++;

					sl.Client = "";
					sl.Phone = "";
					sl.Comments = "";
					sl.id = jo.ServiceLocations.size();
					sl.Source = serviceLocation.SOURCE_HOST;
					sl.State = serviceLocation.STATE_CONFIRMED;
					jo.ServiceLocations.add(sl);
				}
			}

			// lose the sublist null separator
			y = utils.findSectionEnd(buff, indx);
			if (y > 0) indx += y;
			indx++;
		}

		// Extended Stops
		if (jo.ExtendedStopDetailsAttached)
		{
			int size = 0;

			y = utils.findSeparator(buff, indx);
			if (y > 0)
			{
				char[] ttmp = unstuffData(buff, indx, y);
				size = utils.getShort(ttmp, 0);
				indx += y;
			}
			indx++;

			if (size > 0)
			{
				Log.d("ParseDetailedJobOffer", "Extended Stops:" + size);
				jo.ServiceLocations = new ArrayList<serviceLocation>();

				for (int i = 0; i < size; i++)
				{
					serviceLocation sl = new serviceLocation();

					y = utils.findSeparator(buff, indx);
					if (y > 0)
					{
						char[] ttmp = unstuffData(buff, indx, y);
						sl.Address = utils.charToUTF8String(ttmp, 0, ttmp.length);
						indx += y;
					}
					indx++;

					y = utils.findSeparator(buff, indx);
					if (y > 0)
					{
						char[] ttmp = unstuffData(buff, indx, y);
						sl.TimeDate = utils.charToUTF8String(ttmp, 0, ttmp.length);
						indx += y;
					}
					indx++;

					y = utils.findSeparator(buff, indx);
					if (y > 0)
					{
						char[] ttmp = unstuffData(buff, indx, y);
						sl.Lat = utils.getFloat(ttmp, 0);
						indx += y;
					}
					indx++;

					y = utils.findSeparator(buff, indx);
					if (y > 0)
					{
						char[] ttmp = unstuffData(buff, indx, y);
						sl.Lon = utils.getFloat(ttmp, 0);
						indx += y;
					}
					indx++;

					y = utils.findSeparator(buff, indx);
					if (y > 0)
					{
						char[] ttmp = unstuffData(buff, indx, y);
						sl.ServiceType = utils.getLong(ttmp, 0);
						indx += y;
					}
					indx++;

					y = utils.findSeparator(buff, indx);
					if (y > 0)
					{
						char[] ttmp = unstuffData(buff, indx, y);
						sl.Type = utils.getLong(ttmp, 0);
						indx += y;
					}
					indx++;

					y = utils.findSeparator(buff, indx);
					if (y > 0)
					{
						char[] ttmp = unstuffData(buff, indx, y);
						sl.id = (int) utils.getLong(ttmp, 0);
						indx += y;
					}
					indx++;

					y = utils.findSeparator(buff, indx);
					if (y > 0)
					{
						char[] ttmp = unstuffData(buff, indx, y);
						sl.Comments = utils.charToUTF8String(ttmp, 0, ttmp.length);
						indx += y;
					}
					indx++;

					y = utils.findSeparator(buff, indx);
					if (y > 0)
					{
						char[] ttmp = unstuffData(buff, indx, y);
						if (ttmp.length > 3) sl.Status = (int) utils.getLong(ttmp, 0);
						else if (ttmp.length > 1) sl.Status = utils.getShort(ttmp, 0);
						else sl.Status = ttmp[0];
						indx += y;
					}
					indx++;

					sl.Client = "";
					sl.Phone = "";
					sl.Source = serviceLocation.SOURCE_HOST;
					sl.State = serviceLocation.STATE_CONFIRMED;
					jo.ServiceLocations.add(sl);
				}
			}

			// lose the sublist null separator
			y = utils.findSectionEnd(buff, indx);
			if (y > 0) indx += y;
			indx++;
		}

		if (jo.ManifestJob)
		{
			y = utils.findSeparator(buff, indx);
			if (y > 0)
			{
				char[] ttmp = unstuffData(buff, indx, y);
				jo.ManifestPartNumber = utils.getLong(ttmp, 0);
				indx += y;
			}
			indx++;

			y = utils.findSeparator(buff, indx);
			if (y > 0)
			{
				char[] ttmp = unstuffData(buff, indx, y);
				jo.ManifestType = ttmp[0];
				indx += y;
			}
			indx++;

			y = utils.findSeparator(buff, indx);
			if (y > 0)
			{
				char[] ttmp = unstuffData(buff, indx, y);
				jo.ManifestOperation = ttmp[0];
				indx += y;
			}
			indx++;

			y = utils.findSeparator(buff, indx);
			if (y > 0)
			{
				char[] ttmp = unstuffData(buff, indx, y);
				jo.ManifestSortId = utils.getShort(ttmp, 0);
				jo.ManifestSortIdAppended = true;
				indx += y;
			}
			indx++;

			// lose the sublist null separator
			y = utils.findSectionEnd(buff, indx);
			if (y > 0) indx += y;
			indx++;
		}

		if (jo.PaymentDetailsAttached)
		{
			jo.Payment = new inPos();

			y = utils.findSeparator(buff, indx);
			if (y > 0)
			{
				char[] ttmp = unstuffData(buff, indx, y);
				jo.Payment.PaymentType = ttmp[0];
				indx += y;
			}
			indx++;

			y = utils.findSeparator(buff, indx);
			if (y > 0)
			{
				char[] ttmp = unstuffData(buff, indx, y);
				jo.Payment.AuthNumber = utils.charToUTF8String(ttmp, 0, ttmp.length);
				indx += y;
			}
			indx++;

			y = utils.findSeparator(buff, indx);
			if (y > 0)
			{
				char[] ttmp = unstuffData(buff, indx, y);
				jo.Payment.CardType = utils.charToUTF8String(ttmp, 0, ttmp.length);
				indx += y;
			}
			indx++;

			y = utils.findSeparator(buff, indx);
			if (y > 0)
			{
				char[] ttmp = unstuffData(buff, indx, y);
				jo.Payment.CardNumber = utils.charToUTF8String(ttmp, 0, ttmp.length);
				jo.Payment.AccountNumber = jo.Payment.CardNumber;
				indx += y;
			}
			indx++;

			y = utils.findSeparator(buff, indx);
			if (y > 0)
			{
				char[] ttmp = unstuffData(buff, indx, y);
				jo.Payment.TransactionDate = utils.charToUTF8String(ttmp, 0, ttmp.length);
				indx += y;
			}
			indx++;

			y = utils.findSeparator(buff, indx);
			if (y > 0)
			{
				char[] ttmp = unstuffData(buff, indx, y);
				jo.Payment.TransactionTime = utils.charToUTF8String(ttmp, 0, ttmp.length);
				indx += y;
			}
			indx++;

			y = utils.findSeparator(buff, indx);
			if (y > 0)
			{
				char[] ttmp = unstuffData(buff, indx, y);
				jo.Payment.SequenceNumber = utils.charToUTF8String(ttmp, 0, ttmp.length);
				indx += y;
			}
			indx++;

			y = utils.findSeparator(buff, indx);
			if (y > 0)
			{
				char[] ttmp = unstuffData(buff, indx, y);
				jo.Payment.Fare = utils.charToUTF8String(ttmp, 0, ttmp.length);
				indx += y;
			}
			indx++;

			y = utils.findSeparator(buff, indx);
			if (y > 0)
			{
				char[] ttmp = unstuffData(buff, indx, y);
				jo.Payment.Extras = utils.charToUTF8String(ttmp, 0, ttmp.length);
				indx += y;
			}
			indx++;

			y = utils.findSeparator(buff, indx);
			if (y > 0)
			{
				char[] ttmp = unstuffData(buff, indx, y);
				jo.Payment.Tax = utils.charToUTF8String(ttmp, 0, ttmp.length);
				indx += y;
			}
			indx++;

			y = utils.findSeparator(buff, indx);
			if (y > 0)
			{
				char[] ttmp = unstuffData(buff, indx, y);
				jo.Payment.Surcharge = utils.charToUTF8String(ttmp, 0, ttmp.length);
				indx += y;
			}
			indx++;

			y = utils.findSeparator(buff, indx);
			if (y > 0)
			{
				char[] ttmp = unstuffData(buff, indx, y);
				jo.Payment.Tolls = utils.charToUTF8String(ttmp, 0, ttmp.length);
				indx += y;
			}
			indx++;

			y = utils.findSeparator(buff, indx);
			if (y > 0)
			{
				char[] ttmp = unstuffData(buff, indx, y);
				jo.Payment.Discount = utils.charToUTF8String(ttmp, 0, ttmp.length);
				indx += y;
			}
			indx++;

			y = utils.findSeparator(buff, indx);
			if (y > 0)
			{
				char[] ttmp = unstuffData(buff, indx, y);
				jo.Payment.Tip = utils.charToUTF8String(ttmp, 0, ttmp.length);
				indx += y;
			}
			indx++;

			y = utils.findSeparator(buff, indx);
			if (y > 0)
			{
				char[] ttmp = unstuffData(buff, indx, y);
				if (ttmp.length >= 2) jo.Payment.TipPerc = utils.getShort(ttmp, 0);
				else jo.Payment.TipPerc = ttmp[0];
				indx += y;
			}
			indx++;

			y = utils.findSeparator(buff, indx);
			if (y > 0)
			{
				char[] ttmp = unstuffData(buff, indx, y);
				if (ttmp.length >= 2) jo.Payment.LockedFlags = utils.getShort(ttmp, 0);
				else jo.Payment.LockedFlags = ttmp[0];
				indx += y;
			}
			indx++;

			y = utils.findSeparator(buff, indx);
			if (y > 0)
			{
				char[] ttmp = unstuffData(buff, indx, y);
				if (ttmp.length >= 2) jo.Payment.AmountType = utils.getShort(ttmp, 0);
				else jo.Payment.AmountType = ttmp[0];
				indx += y;
			}
			indx++;

			// lose the sublist null separator
			y = utils.findSectionEnd(buff, indx);
			if (y > 0) indx += y;
			indx++;
		}

		// Passengers
		if (jo.PassengersAttached)
		{
			int size = 0;

			y = utils.findSeparator(buff, indx);
			if (y > 0)
			{
				char[] ttmp = unstuffData(buff, indx, y);
				size = utils.getShort(ttmp, 0);
				indx += y;
			}
			indx++;

			if (size > 0)
			{
				Log.d("ParseDetailedJobOffer", "Passengers:" + size);
				jo.passengers = new ArrayList<Customer>();

				for (int i = 0; i < size; i++)
				{
					Customer pi = new Customer();

					y = utils.findSeparator(buff, indx);
					if (y > 0)
					{
						char[] ttmp = unstuffData(buff, indx, y);
						pi.id = (int) utils.getLong(ttmp, 0);
						indx += y;
					}
					indx++;

					y = utils.findSeparator(buff, indx);
					if (y > 0)
					{
						char[] ttmp = unstuffData(buff, indx, y);
						pi.Name = utils.charToUTF8String(ttmp, 0, ttmp.length);
						indx += y;
					}
					indx++;

					y = utils.findSeparator(buff, indx);
					if (y > 0)
					{
						char[] ttmp = unstuffData(buff, indx, y);
						pi.PhoneNumber = utils.charToUTF8String(ttmp, 0, ttmp.length);
						indx += y;
					}
					indx++;

					y = utils.findSeparator(buff, indx);
					if (y > 0)
					{
						char[] ttmp = unstuffData(buff, indx, y);
						pi.pickupId = (int) utils.getLong(ttmp, 0);
						indx += y;
					}
					indx++;

					y = utils.findSeparator(buff, indx);
					if (y > 0)
					{
						char[] ttmp = unstuffData(buff, indx, y);
						pi.dropoffId = (int) utils.getLong(ttmp, 0);
						indx += y;
					}
					indx++;

					y = utils.findSeparator(buff, indx);
					if (y > 0)
					{
						char[] ttmp = unstuffData(buff, indx, y);
						int s = utils.getShort(ttmp, 0);
						pi.State = s;
						indx += y;
					}
					indx++;

					y = utils.findSeparator(buff, indx);
					if (y > 0)
					{
						char[] ttmp = unstuffData(buff, indx, y);
						pi.Comments = utils.charToUTF8String(ttmp, 0, ttmp.length);
						indx += y;
					}
					indx++;

					y = utils.findSeparator(buff, indx);
					if (y > 0)
					{
						char[] ttmp = unstuffData(buff, indx, y);
						pi.payWith = utils.getShort(ttmp, 0);
						indx += y;
					}
					indx++;

					jo.passengers.add(pi);
				}

				// lose the sublist null separator
				utils.findSectionEnd(buff, indx);
			}
		}
		// Fill the Arro fields from the tags for job provider 1
		if (jo != null && jo.JobProvider == inJobOffer.JOB_ARRO) {
			jo.ArroPassName = jo.PassengerName;
			jo.ArroCardNumber = (jo.Payment != null ? jo.Payment.CardNumber : "");
			jo.ArroTipAmount = (jo.Payment != null ? jo.Payment.Tip : "0");
			jo.ArroTipPerc = (jo.Payment != null ? String.valueOf(jo.Payment.TipPerc) : "0");
			jo.ArroDetaisAppended = true;
		}

		// if still not set
		if (jo.FirstLineText.equals("")) {
			// We don't have a first line text specified
			// Use the first line of the details
			int ix = jo.Details.indexOf("\r");
			if (ix == -1) ix = jo.Details.indexOf("\n");
			if (ix == -1) ix = jo.Details.length();
			jo.FirstLineText = jo.Details.substring(0, ix);
		}

		return jo;
	}

	public inJobCancel parseJobCancel(char buff[]) {
		// Get it off the wire
		int nulset = 0;
		inJobCancel jc = new inJobCancel();

		// get current time
		time.setToNow();
		jc.TimeStamp = time.toMillis(false);

		if ((buff[nulset] & 0x80) == 0x80) jc.JobNumberAppended = true;
		if ((buff[nulset] & 0x40) == 0x40) jc.Forced = true;
		if ((buff[nulset] & 0x20) == 0x20) {
			jc.ManifestJob = true;
			jc.ManifestType = buff[nulset] & 0x03;
		}

		nulset++;
		// get the Cancel Reason upto the null
		int i = utils.findNull(buff, nulset);
		if (i > 0) {
			jc.Reason = utils.charToUTF8String(buff, nulset, i);
			nulset += i;
		}

		// lose the null and pickup rest of message
		// increment for the null
		nulset++;

		jc.PromptTag = buff[nulset];
		nulset++;

		if (jc.JobNumberAppended) {
			jc.JobNumber = utils.getLong(buff, nulset);
			nulset += 4;
		}

		if (jc.ManifestJob) {
			jc.PartNumber = utils.getLong(buff, nulset);
			nulset += 4;
		}

		return jc;
	}

	public inBidOffer parseBidOffer(char buff[]) {
		int startset = 0;
		int nulset = 0;
		int expset = 0;
		inBidOffer bo = new inBidOffer();

		time.setToNow();
		bo.TimeStamp = time.toMillis(false);

		bo.BidType = buff[startset] & 0x0f;
		if ((buff[startset] & 0x10) == 0x10) bo.ZoneNumAppended = true;
		if ((buff[startset] & 0x20) == 0x20) bo.VehTypeAppended = true;
		if ((buff[startset] & 0x80) == 0x80) bo.TimeOutAppended = true;

		// skip the flags and the spare byte
		startset += 2;

		if (bo.BidType == inBidOffer.BID_LIST) {
			bo.Count = buff[startset];
			startset++;
			if (bo.Count > 0) bo.Items = new ArrayList<inBidItem>();
			for (int i = 0; i < bo.Count; i++) {
				inBidItem bi = new inBidItem();
				// Bid number
				bi.BidNumber = utils.getLong(buff, startset);
				startset += 4;

				// PickupLat
				bo.Lat = utils.getFloat(buff, startset);
				startset += 4;

				// PickupLon
				bo.Lon = utils.getFloat(buff, startset);
				startset += 4;

				// time
				expset = startset;
				nulset = utils.findNull(buff, expset);
				if (nulset > 0) {
					bi.PickupTime = utils.charToUTF8String(buff, expset, nulset);
					expset += nulset;
				}

				expset++;
				nulset = utils.findNull(buff, expset);
				if (nulset > 0) {
					bi.Text = utils.charToUTF8String(buff, expset, nulset);
					expset += nulset;
				}
				// lose null
				startset = expset + 1;
				bo.Items.add(bi);
			}
			if (bo.TimeOutAppended) {
				bo.TimeOut = utils.getLong(buff, startset);
			}
		}
		else {
			// Book Id
			bo.BidNumber = utils.getLong(buff, startset);
			startset += 4;

			if (bo.BidType == inBidOffer.BID_TYPE_ZONE || bo.BidType == inBidOffer.BID_TYPE_CVD_OPEN) {
				nulset = utils.findNull(buff, startset);
				if (nulset > 0) {
					bo.Text = utils.charToUTF8String(buff, startset, nulset);
					startset += nulset;
				}
				// lose null
				startset++;
			}

			if (bo.BidType != inBidOffer.BID_TYPE_ZONE) {
				// PickupLat
				bo.Lat = utils.getFloat(buff, startset);
				startset += 4;

				// PickupLon
				bo.Lon = utils.getFloat(buff, startset);
				startset += 4;

				// Radius
				bo.Radius = utils.getShort(buff, startset);
				bo.Radius *= 10;
				startset += 2;
			}

			if (bo.VehTypeAppended) {
				bo.VehicleType = utils.getLong(buff, startset);
				startset += 4;
			}

			if (bo.ZoneNumAppended) {
				bo.ZoneNumber = utils.getShort(buff, startset);
				startset += 2;
			}

			if (bo.TimeOutAppended) {
				bo.TimeOut = utils.getLong(buff, startset);
			}

		}

		return bo;
	}

	public inZonePosition parseZonePosistion(char buff[]) {
		// Get it off the wire
		int nulset = 0;
		inZonePosition zp = new inZonePosition();

		// get current time
		time.setToNow();
		zp.TimeStamp = time.toMillis(false);
		if ((buff[nulset] & 0x80) == 0x80) zp.Use2nd = true;
		if ((buff[nulset] & 0x40) == 0x40) zp.UseExit = true;
		if ((buff[nulset] & 0x20) == 0x20) zp.Alert = true;
		if ((buff[nulset] & 0x10) == 0x10) zp.TextAppended = true;
		zp.PrimaryZoneNumber = utils.getShort(buff, 1);
		nulset = 3;
		zp.PrimaryQueuePosition = buff[nulset];
		nulset++;
		if (zp.Use2nd) {
			zp.SecondaryZoneNumber = utils.getShort(buff, nulset);
			nulset += 2;
			zp.SecondaryQueuePosition = buff[nulset];
			nulset++;
		}
		if (zp.UseExit) {
			zp.ZoneExitDistance = utils.getShort(buff, nulset);
			nulset += 2;
		}

		if (zp.TextAppended) {
			int len = utils.findNull(buff, nulset);
			if (len == 0) len = buff.length - nulset;
			if (len > 0) zp.Text = utils.charToUTF8String(buff, nulset, len);
		}

		return zp;
	}

	public inStatusReq parseStatusRequest(char buff[]) {
		int nulset = 0;
		inStatusReq sr = new inStatusReq();
		// get current time
		time.setToNow();
		sr.TimeStamp = time.toMillis(false);
		if ((buff[nulset] & 0x80) == 0x80) sr.SendWithExtraGps = true;

		return sr;
	}

	public inFormRequest parseFormRequest(char buff[]) {
		inFormRequest fr = new inFormRequest();
		// get current time
		time.setToNow();
		fr.TimeStamp = time.toMillis(false);
		fr.FormNumber = buff[0];

		return fr;
	}

	public inVoiceGrant parseVoiceGrant(char buff[]) {
		// Get it off the wire
		int nulset = 0;
		inVoiceGrant vg = new inVoiceGrant();
		time.setToNow();
		vg.TimeStamp = time.toMillis(false);
		// Flags
		if ((buff[0] & 0x80) == 0x80) vg.Granted = true;
		if ((buff[0] & 0x40) == 0x40) vg.KeyMic = true;
		if ((buff[0] & 0x20) == 0x20) vg.Secret = true;
		if ((buff[0] & 0x10) == 0x10) vg.GrantPmr = true;
		vg.ChanTag = buff[1];
		vg.GrantTime = buff[2];

		nulset = utils.findNull(buff, 3);
		if (nulset > 0) {
			vg.Text = utils.charToUTF8String(buff, 3, nulset);
			nulset += 3;
		}
		else {
			nulset = 3;
		}
		if (vg.ChanTag == 0xff) {
			nulset++;
			int x = utils.findNull(buff, nulset);
			if (x > 0) {
				vg.CallInfo = utils.charToUTF8String(buff, nulset, x);
			}
		}
		return vg;
	}

	public inSystemControl parseSystemControl(char buff[]) {
		// Get it off the wire
		int nulset = 0;
		inSystemControl c = new inSystemControl();
		// get current time
		time.setToNow();
		c.TimeStamp = time.toMillis(false);

		if ((buff[2] & 0x01) == 0x01) {
			c.ActionFlag = true;
			if ((buff[0] & 0x80) == 0x80) {
				c.ShutDown = true;
			}
			if ((buff[0] & 0x40) == 0x40) {
				c.ClearStats = true;
			}
			if ((buff[0] & 0x20) == 0x20) {
				c.RequestStats = true;
			}
			if ((buff[0] & 0x10) == 0x10) {
				c.MeterSuspend = true;
			}
			if ((buff[0] & 0x08) == 0x08) {
				c.ClearEmergency = true;
			}
			if ((buff[0] & 0x04) == 0x04) {
				c.DriverSuspend = true;
			}
			if ((buff[0] & 0x02) == 0x02) {
				c.DisallowVoice = true;
			}
			if ((buff[0] & 0x01) == 0x01) {
				c.KillMdt = true;
			}
			if ((buff[1] & 0x80) == 0x80) {
				c.ResetKeyTimers = true;
			}
			if ((buff[1] & 0x40) == 0x40) {
				c.SetKeyTimers = true;
			}
			if ((buff[1] & 0x20) == 0x20) {
				c.ClearManifest = true;
			}
		}
		else {
			if ((buff[0] & 0x10) == 0x10) {
				c.MeterReinstate = true;
			}
			if ((buff[0] & 0x04) == 0x04) {
				c.DriverReinstate = true;
			}
			if ((buff[0] & 0x02) == 0x02) {
				c.AllowVoice = true;
			}
		}

		// get the text upto the null
		nulset = utils.findNull(buff, 3);
		if (nulset > 0) {
			c.Text = utils.charToUTF8String(buff, 3, nulset);
		}

		return c;
	}

	public inPos parsePosMessage(char buff[]) {
		// Get it off the wire
		int nulset = 0;
		inPos ps = new inPos();
		// get current time
		time.setToNow();
		ps.TimeStamp = time.toMillis(false);
		if ((buff[nulset] & 0x80) == 0x80) {
			ps.AutoAproveResponse = true;
		}
		ps.SubType = buff[nulset] & 0x7f;
		nulset++;

		// parse by sub type
		switch (ps.SubType)
		{
		case inPos.CARD_APPROVED:
		{
			ps.Approved = true;
			// get the Authorisation Number
			ps.AuthNumber = utils.getStringToNull(buff, nulset);
			nulset += ps.AuthNumber.length() + 1;

			// get the Card Type
			ps.CardType = utils.getStringToNull(buff, nulset);
			nulset += ps.CardType.length() + 1;

			// get the Card Number
			ps.CardNumber = utils.getStringToNull(buff, nulset);
			nulset += ps.CardNumber.length() + 1;

			// get the Card Expiry Date
			ps.ExpiryDate = utils.getStringToNull(buff, nulset);
			nulset += ps.ExpiryDate.length() + 1;

			// get the Transaction Date
			ps.TransactionDate = utils.getStringToNull(buff, nulset);
			nulset += ps.TransactionDate.length() + 1;

			// get the Transaction Time
			ps.TransactionTime = utils.getStringToNull(buff, nulset);
			nulset += ps.TransactionTime.length() + 1;

			// get the Sequence Number
			ps.SequenceNumber = utils.getStringToNull(buff, nulset);
			nulset += ps.SequenceNumber.length() + 1;

			// get the Amount Approved
			ps.AmountApproved = utils.getStringToNull(buff, nulset);
			nulset += ps.AmountApproved.length() + 1;
			break;
		}
		case inPos.CARD_DENIED:
		{
			ps.Approved = false;
			// get the Card Type
			ps.CardType = utils.getStringToNull(buff, nulset);
			nulset += ps.CardType.length() + 1;

			// get the Card Number
			ps.CardNumber = utils.getStringToNull(buff, nulset);
			nulset += ps.CardNumber.length() + 1;

			// get the Card Expiry Date
			ps.ExpiryDate = utils.getStringToNull(buff, nulset);
			nulset += ps.ExpiryDate.length() + 1;

			// get the Transaction Date
			ps.TransactionDate = utils.getStringToNull(buff, nulset);
			nulset += ps.TransactionDate.length() + 1;

			// get the Transaction Time
			ps.TransactionTime = utils.getStringToNull(buff, nulset);
			nulset += ps.TransactionTime.length() + 1;

			// get the Sequence Number
			ps.SequenceNumber = utils.getStringToNull(buff, nulset);
			nulset += ps.SequenceNumber.length() + 1;

			// get the Reason
			ps.Reason = utils.getStringToNull(buff, nulset);
			nulset += ps.Reason.length() + 1;
			break;
		}

		case inPos.ACCOUNT_APPROVED:
		{
			ps.Approved = true;

			// get the Reference
			ps.AuthNumber = utils.getStringToNull(buff, nulset);
			nulset += ps.AuthNumber.length() + 1;

			// get the Account Number
			ps.AccountNumber = utils.getStringToNull(buff, nulset);
			nulset += ps.AccountNumber.length() + 1;

			// get the Transaction Date
			ps.TransactionDate = utils.getStringToNull(buff, nulset);
			nulset += ps.TransactionDate.length() + 1;

			// get the Transaction Time
			ps.TransactionTime = utils.getStringToNull(buff, nulset);
			nulset += ps.TransactionTime.length() + 1;

			// get the Sequence Number
			ps.SequenceNumber = utils.getStringToNull(buff, nulset);
			nulset += ps.SequenceNumber.length() + 1;

			// get the Amount Approved
			ps.AmountApproved = utils.getStringToNull(buff, nulset);
			nulset += ps.AmountApproved.length() + 1;
			break;
		}
		case inPos.ACCOUNT_DENIED:
		{
			ps.Approved = false;

			// get the Account Number
			ps.AccountNumber = utils.getStringToNull(buff, nulset);
			nulset += ps.AccountNumber.length() + 1;

			// get the Transaction Date
			ps.TransactionDate = utils.getStringToNull(buff, nulset);
			nulset += ps.TransactionDate.length() + 1;

			// get the Transaction Time
			ps.TransactionTime = utils.getStringToNull(buff, nulset);
			nulset += ps.TransactionTime.length() + 1;

			// get the Sequence Number
			ps.SequenceNumber = utils.getStringToNull(buff, nulset);
			nulset += ps.SequenceNumber.length() + 1;

			// get the Reason
			ps.Reason = utils.getStringToNull(buff, nulset);
			nulset += ps.Reason.length() + 1;
			break;
		}

		case inPos.CARD_APPROVED_BALANCE:
		{
			ps.Approved = true;
			// get the Authorisation Number
			ps.AuthNumber = utils.getStringToNull(buff, nulset);
			nulset += ps.AuthNumber.length() + 1;

			// get the Card Type
			ps.CardType = utils.getStringToNull(buff, nulset);
			nulset += ps.CardType.length() + 1;

			// get the Card Number
			ps.CardNumber = utils.getStringToNull(buff, nulset);
			nulset += ps.CardNumber.length() + 1;

			// get the Card Expiry Date
			ps.ExpiryDate = utils.getStringToNull(buff, nulset);
			nulset += ps.ExpiryDate.length() + 1;

			// get the Transaction Date
			ps.TransactionDate = utils.getStringToNull(buff, nulset);
			nulset += ps.TransactionDate.length() + 1;

			// get the Transaction Time
			ps.TransactionTime = utils.getStringToNull(buff, nulset);
			nulset += ps.TransactionTime.length() + 1;

			// get the Sequence Number
			ps.SequenceNumber = utils.getStringToNull(buff, nulset);
			nulset += ps.SequenceNumber.length() + 1;

			// get the Amount Approved
			ps.AmountApproved = utils.getStringToNull(buff, nulset);
			nulset += ps.AmountApproved.length() + 1;

			// get the Amount Collect
			ps.AmountToCollect = utils.getStringToNull(buff, nulset);
			nulset += ps.AmountToCollect.length() + 1;

			// get the Tip
			ps.Tip = utils.getStringToNull(buff, nulset);
			nulset += ps.Tip.length() + 1;

			// get the Extras
			ps.Extras = utils.getStringToNull(buff, nulset);
			nulset += ps.Extras.length() + 1;

			// get the Remaining Balance
			ps.BalanceRemaining = utils.getStringToNull(buff, nulset);
			nulset += ps.BalanceRemaining.length() + 1;

			// get the Reason
			ps.Reason = utils.getStringToNull(buff, nulset);
			nulset += ps.Reason.length() + 1;
			break;
		}
		case inPos.CC_TEXT_FIELDS:
		{
			// get the Company1
			ps.Company1 = utils.getStringToNull(buff, nulset);
			nulset += ps.Company1.length() + 1;

			// get the Company2
			ps.Company2 = utils.getStringToNull(buff, nulset);
			nulset += ps.Company2.length() + 1;

			// get the Generic Approved Text
			ps.GenericApprovalText = utils.getStringToNull(buff, nulset);
			nulset += ps.GenericApprovalText.length() + 1;

			// get the Generic Declined Text
			ps.GenericDeclinedText = utils.getStringToNull(buff, nulset);
			nulset += ps.GenericDeclinedText.length() + 1;

			// get the Generic Void Text
			ps.GenericVoidText = utils.getStringToNull(buff, nulset);
			nulset += ps.GenericVoidText.length() + 1;
			break;
		}
		case inPos.CARD_BALANCE_RESPONSE:
		{
			ps.Approved = true;
			// get the Card Type
			ps.CardType = utils.getStringToNull(buff, nulset);
			nulset += ps.CardType.length() + 1;

			// get the Card Number
			ps.CardNumber = utils.getStringToNull(buff, nulset);
			nulset += ps.CardNumber.length() + 1;

			// get the Card Expiry Date
			ps.ExpiryDate = utils.getStringToNull(buff, nulset);
			nulset += ps.ExpiryDate.length() + 1;

			// get the Transaction Date
			ps.TransactionDate = utils.getStringToNull(buff, nulset);
			nulset += ps.TransactionDate.length() + 1;

			// get the Transaction Id
			ps.TransactionId = utils.getStringToNull(buff, nulset);
			nulset += ps.TransactionId.length() + 1;

			// get the Remaining Balance
			ps.BalanceRemaining = utils.getStringToNull(buff, nulset);
			nulset += ps.BalanceRemaining.length() + 1;

			// get the Reason
			ps.Reason = utils.getStringToNull(buff, nulset);
			nulset += ps.Reason.length() + 1;
			break;
		}
		case inPos.CASH_APPROVED:
		{
			ps.Approved = true;
			// get the Authorisation Number
			ps.AuthNumber = utils.getStringToNull(buff, nulset);
			nulset = ps.AuthNumber.length() + 2;

			// get the Transaction Date
			ps.TransactionDate = utils.getStringToNull(buff, nulset);
			nulset += ps.TransactionDate.length() + 1;

			// get the Transaction Time
			ps.TransactionTime = utils.getStringToNull(buff, nulset);
			nulset += ps.TransactionTime.length() + 1;

			// get the Sequence Number
			ps.SequenceNumber = utils.getStringToNull(buff, nulset);
			nulset += ps.SequenceNumber.length() + 1;

			// get the Amount Approved
			ps.AmountApproved = utils.getStringToNull(buff, nulset);
			nulset += ps.AmountApproved.length() + 1;

			// get the Reason
			ps.Reason = utils.getStringToNull(buff, nulset);
			nulset += ps.Reason.length() + 1;
			break;
		}
		case inPos.SPLIT_PAYMENT_RESPONSE:
		{
			if ((buff[nulset] & 0x80) == 0x80) {
				ps.Approved = true;
			}
			ps.PaymentType = buff[nulset] & 0x7f;
			nulset++;

			// get the Authorisation Number
			ps.AuthNumber = utils.getStringToNull(buff, nulset);
			nulset += ps.AuthNumber.length() + 1;

			// get the Card Type
			ps.CardType = utils.getStringToNull(buff, nulset);
			nulset += ps.CardType.length() + 1;

			// get the Card Number
			ps.CardNumber = utils.getStringToNull(buff, nulset);
			nulset += ps.CardNumber.length() + 1;

			// get the Card Expiry Date
			ps.ExpiryDate = utils.getStringToNull(buff, nulset);
			nulset += ps.ExpiryDate.length() + 1;

			// get the Transaction Date
			ps.TransactionDate = utils.getStringToNull(buff, nulset);
			nulset += ps.TransactionDate.length() + 1;

			// get the Transaction Time
			ps.TransactionTime = utils.getStringToNull(buff, nulset);
			nulset += ps.TransactionTime.length() + 1;

			// get the Sequence Number
			ps.SequenceNumber = utils.getStringToNull(buff, nulset);
			nulset += ps.SequenceNumber.length() + 1;

			// get the Amount Approved
			ps.AmountApproved = utils.getStringToNull(buff, nulset);
			nulset += ps.AmountApproved.length() + 1;

			// get the Amount Collect
			ps.AmountToCollect = utils.getStringToNull(buff, nulset);
			nulset += ps.AmountToCollect.length() + 1;

			// get the remaining Balance
			ps.BalanceRemaining = utils.getStringToNull(buff, nulset);
			nulset += ps.BalanceRemaining.length() + 1;

			// get the Tip
			ps.Tip = utils.getStringToNull(buff, nulset);
			nulset += ps.Tip.length() + 1;

			// get the Fare
			ps.Fare = utils.getStringToNull(buff, nulset);
			nulset += ps.Fare.length() + 1;

			// get the Extras
			ps.Extras = utils.getStringToNull(buff, nulset);
			nulset += ps.Extras.length() + 1;

			// get the Tax
			ps.Tax = utils.getStringToNull(buff, nulset);
			nulset += ps.Tax.length() + 1;

			// get the Surcharge
			ps.Surcharge = utils.getStringToNull(buff, nulset);
			nulset += ps.Surcharge.length() + 1;

			// get the Tolls
			ps.Tolls = utils.getStringToNull(buff, nulset);
			nulset += ps.Tolls.length() + 1;

			// get the Discount
			ps.Discount = utils.getStringToNull(buff, nulset);
			nulset += ps.Discount.length() + 1;

			// get the Reason
			ps.Reason = utils.getStringToNull(buff, nulset);
			nulset += ps.Reason.length() + 1;
			break;
		}
		case inPos.THIRD_PARTY_NOTIFICATION:
		{
			if ((buff[nulset] & 0x80) == 0x80) {
				ps.NotificationFlag = true;
			}
			nulset++;

			// get the Job Number
			ps.JobNumber = utils.getStringToNull(buff, nulset);
			nulset += ps.JobNumber.length() + 1;

			// get the Reason
			ps.Reason = utils.getStringToNull(buff, nulset);
			nulset += ps.Reason.length() + 1;
			break;
		}
		case inPos.THIRD_PARTY_AUTHORIZATION:
		{
			if ((buff[nulset] & 0x80) == 0x80) {
				ps.Approved = true;
			}
			ps.PaymentType = buff[nulset] & 0x7f;
			nulset++;

			// get the Job Number
			ps.JobNumber = utils.getStringToNull(buff, nulset);
			nulset += ps.JobNumber.length() + 1;

			// get the Authorisation Number
			ps.AuthNumber = utils.getStringToNull(buff, nulset);
			nulset += ps.AuthNumber.length() + 1;

			// get the Card Type
			ps.CardType = utils.getStringToNull(buff, nulset);
			nulset += ps.CardType.length() + 1;

			// get the Card Number
			ps.CardNumber = utils.getStringToNull(buff, nulset);
			nulset += ps.CardNumber.length() + 1;

			// get the Card Expiry Date
			ps.ExpiryDate = utils.getStringToNull(buff, nulset);
			nulset += ps.ExpiryDate.length() + 1;

			// get the Transaction Date
			ps.TransactionDate = utils.getStringToNull(buff, nulset);
			nulset += ps.TransactionDate.length() + 1;

			// get the Transaction Time
			ps.TransactionTime = utils.getStringToNull(buff, nulset);
			nulset += ps.TransactionTime.length() + 1;

			// get the Sequence Number
			ps.SequenceNumber = utils.getStringToNull(buff, nulset);
			nulset += ps.SequenceNumber.length() + 1;

			// get the Amount Approved
			ps.AmountApproved = utils.getStringToNull(buff, nulset);
			nulset += ps.AmountApproved.length() + 1;

			// get the Amount Collect
			ps.AmountToCollect = utils.getStringToNull(buff, nulset);
			nulset += ps.AmountToCollect.length() + 1;

			// get the remaining Balance
			ps.BalanceRemaining = utils.getStringToNull(buff, nulset);
			nulset += ps.BalanceRemaining.length() + 1;

			// get the Tip
			ps.Tip = utils.getStringToNull(buff, nulset);
			nulset += ps.Tip.length() + 1;

			// get the Fare
			ps.Fare = utils.getStringToNull(buff, nulset);
			nulset += ps.Fare.length() + 1;

			// get the Extras
			ps.Extras = utils.getStringToNull(buff, nulset);
			nulset += ps.Extras.length() + 1;

			// get the Tax
			ps.Tax = utils.getStringToNull(buff, nulset);
			nulset += ps.Tax.length() + 1;

			// get the Surcharge
			ps.Surcharge = utils.getStringToNull(buff, nulset);
			nulset += ps.Surcharge.length() + 1;

			// get the Tolls
			ps.Tolls = utils.getStringToNull(buff, nulset);
			nulset += ps.Tolls.length() + 1;

			// get the Discount
			ps.Discount = utils.getStringToNull(buff, nulset);
			nulset += ps.Discount.length() + 1;

			// get the Reason
			ps.Reason = utils.getStringToNull(buff, nulset);
			nulset += ps.Reason.length() + 1;
			break;
		}
		}

		return ps;
	}

	public inMessageResponse parseMessageResponse(char buff[]) {
		// Get it off the wire
		int idx = 0;
		inMessageResponse mr = new inMessageResponse();

		// get current time
		time.setToNow();
		mr.TimeStamp = time.toMillis(false);

		mr.ResponseType = buff[idx];
		idx++;
		mr.ResponseSubType = buff[idx];
		idx++;
		mr.ResponseReason = utils.getShort(buff, idx);
		idx += 2;

		// get the Text
		int len = utils.findNull(buff, idx);
		if (len > 0) {
			mr.Text = utils.charToUTF8String(buff, idx, len);
			idx += len;
		}

		// Skip null
		idx++;

		// get the shift identifier
		len = utils.findNull(buff, idx);
		if (len > 0) {
			mr.ShiftUuid = utils.charToUTF8String(buff, idx, len);
		}

		return mr;
	}

	public inSystemBroadcast parseSystemBroadcast(char buff[]) {
		// Get it off the wire
		int expset = 0;
		inSystemBroadcast sb = new inSystemBroadcast();
		time.setToNow();
		sb.TimeStamp = time.toMillis(false);
		if ((buff[expset] & 0x80) == 0x80) sb.Alert = true;
		sb.Special = (buff[expset] >> 4) & 0x07;
		sb.BroadcastType = (buff[expset] & 0x0f);

		// go to Count
		expset = 1;
		sb.NumberOfRecords = buff[expset];

		expset++;
		for (int i = 0; i < sb.NumberOfRecords; i++) {
			ZoneRecord zr = new ZoneRecord();
			// Grab each zone number
			zr.ZoneNumber = utils.getShort(buff, expset);
			expset += 2;
			// Grab each number of cars
			zr.ZoneCount = buff[expset];
			expset++;
			// Grab each zone type
			zr.ZoneType = buff[expset];
			expset++;
			sb.FieldRecords.add(zr);
		}

		sb.FieldRecords.trimToSize();
		return sb;
	}

	public inVehDataMsg parseVehicleDataMessage(char buff[]) {
		// Get it off the wire
		int expset = 0;
		inVehDataMsg vd = new inVehDataMsg();
		time.setToNow();
		vd.TimeStamp = time.toMillis(false);
		vd.SubType = buff[expset];
		expset++;

		switch (vd.SubType)
		{
		case inVehDataMsg.SUBTYPE_HOMING_LOCATION:
		{
			vd.RecordCount = buff[expset] & 0x3f;

			expset++;

			if (vd.RecordCount > 0) {
				vd.LocRec = new ArrayList<VdmLocRecord>();
				// Grab each location
				for (int i = 0; i < vd.RecordCount; i++) {
					VdmLocRecord vl = new VdmLocRecord();
					if ((buff[expset] & 0x80) == 0x80) {
						vl.Type = VdmLocRecord.TYPE_DROP;
					}
					else {
						vl.Type = VdmLocRecord.TYPE_PICK;
					}
					vl.Index = buff[expset] & 0x3f;
					expset++;
					vl.Lat = utils.getFloat(buff, expset);
					expset += 4;
					vl.Lon = utils.getFloat(buff, expset);
					expset += 4;
					vl.JobNumber = utils.getLong(buff, expset);
					expset += 4;
					// Add to collection
					vd.LocRec.add(vl);
				}
				vd.LocRec.trimToSize();
			}
			break;
		}
		case inVehDataMsg.SUBTYPE_MANIFEST_SORT_TABLE:
		{
			vd.RecordCount = buff[expset];

			expset++;

			if (vd.RecordCount > 0) {
				vd.ManRec = new ArrayList<VdmManifestRecord>();
				// Grab each manifest record
				for (int i = 0; i < vd.RecordCount; i++) {
					VdmManifestRecord vm = new VdmManifestRecord();
					vm.PartNumber = utils.getLong(buff, expset);
					expset += 4;
					vm.Type = buff[expset] & 0x03;
					expset++;
					vm.SortId = utils.getShort(buff, expset);
					expset += 2;
					vd.ManRec.add(vm);
				}
				vd.ManRec.trimToSize();
			}
			break;
		}
		case inVehDataMsg.SUBTYPE_ARRO_PAIRING:
		{
			VdmArroPairing vp = new VdmArroPairing();
			if ((buff[expset] & 0x01) == 0x01) vp.Paired = true;
			else vp.Paired = false;
			// skip the flags and the spare byte
			expset += 2;

			// find null
			int nulset = utils.findNull(buff, expset);
			if (nulset > 0) {
				vp.Code = utils.charToUTF8String(buff, expset, nulset);
			}

			vd.ArroRec = vp;
			break;
		}
		case inVehDataMsg.SUBTYPE_ARRO_PAIRED_INFO:
		{
			VdmArroPairedinfo vpi = new VdmArroPairedinfo();
			if ((buff[expset] & 0x01) == 0x01) vpi.Paired = true;
			else vpi.Paired = false;
			// skip the flags and the spare byte
			expset += 2;

			// get the pairing code
			int nulset = utils.findSeparator(buff, expset);
			if (nulset > 0) {
				vpi.Code = utils.charToUTF8String(buff, expset, nulset);
				expset += nulset;
			}
			expset++;

			// get passenger name
			nulset = utils.findSeparator(buff, expset);
			if (nulset > 0) {
				vpi.Passenger = utils.charToUTF8String(buff, expset, nulset);
				expset += nulset;
			}
			expset++;

			// get tip percent
			vpi.TipPerc = (int) utils.getLong(buff, expset);
			expset += 4 + 1;

			// get tip amount
			vpi.TipAmount = (int) utils.getLong(buff, expset);
			expset += 4 + 1;

			// get card number
			nulset = utils.findSeparator(buff, expset);
			if (nulset > 0) {
				vpi.Card = utils.charToUTF8String(buff, expset, nulset);
				expset += nulset;
			}

			vd.ArroPaired = vpi;
			break;
		}
		}
		return vd;
	}

	public inCommandMsg parseCommandMessage(char buff[]) {
		int nulset = 0;
		inCommandMsg cm = new inCommandMsg();
		// get current time
		time.setToNow();
		cm.TimeStamp = time.toMillis(false);

		// Flags1
		if ((buff[nulset] & 0x80) == 0x80) cm.OtaDynamic = true;
		if ((buff[nulset] & 0x40) == 0x40) cm.OtaSoftware = true;
		if ((buff[nulset] & 0x20) == 0x20) cm.OtaContent = true;
		if ((buff[nulset] & 0x10) == 0x10) cm.OtaTicker = true;
		if ((buff[nulset] & 0x08) == 0x08) cm.OtaGeneral = true;
		if ((buff[nulset] & 0x04) == 0x04) cm.GpsRequest = true;
		if ((buff[nulset] & 0x02) == 0x02) cm.UploadLogs = true;
		if ((buff[nulset] & 0x01) == 0x01) cm.FirmwareUpdate = true;

		// Flags2
		nulset++;
		if ((buff[nulset] & 0x01) == 0x01) cm.OtaKey = true;
		return cm;
	}

	public inTripId parseTripId(char buff[]) {
		int nulset = 0;
		int idx2 = 0;
		// 1 = GUID follows the 0x03 marker
		int payloadType = 0;
		char[] tmp;
		inTripId tm = new inTripId();

		// get current time
		time.setToNow();
		tm.TimeStamp = time.toMillis(false);

		// Read in the tripId
		tm.TripId = utils.getLong(buff, nulset);

		// Setup for GUID types
		if ((4) < buff.length) {
			nulset = 4;
			if (buff[nulset] == 0x03) {
				payloadType = 1;
				nulset++;
			}
			tmp = new char[buff.length];
			while (nulset < buff.length && buff[nulset] != 0x03) {
				tmp[idx2] = buff[nulset];
				nulset++;
				idx2++;
			}
			if (payloadType == 1)
				tm.GUID = utils.charToUTF8String(tmp, 0, idx2);
			else if (payloadType == 2 && idx2 > 0)
				tm.Flags = (byte) tmp[0];
		}
		else
			tm.GUID = "";

		return tm;
	}

}
