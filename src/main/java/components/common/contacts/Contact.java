/*
 * Represents a contact record with its type, id, names, address and communication fields, mapped
 * for storage, JSON and XML and synchronised against a server copy. Fields marked
 * ObjectPropertyChange take part in the per-property change lists built by buildChangesList and
 * merged by syncPropertyChanges. needsSync decides whether the record must be sent at all, using
 * recordTimestamp and server changes keyed by contactId. The fqName and address methods assemble
 * display strings from whichever fields are non-empty. Most string fields start as empty strings,
 * which the trim and clean methods rely on.
 */
package components.common.contacts;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import components.base.locking.ReadWriteLockObject;
import components.base.mapper.TimestampAdapter;
import components.base.utils.StringUtils;
import components.common.locale.ThreadLocalizer;
import components.common.mapper.StoreMapper;
import components.common.objectchanges.ObjectChangesList;
import components.common.objectchanges.ObjectPropertyChange;

import java.sql.Timestamp;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * propOrder fixes the XML element order, and JAXB requires it to name every mapped property, so a
 * new field needs an entry here.
 */
@XmlRootElement
@StoreMapper.Entity
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlType(propOrder={
		"contactType",
		"contactId",
		"contactNo",
		"title",
		"name1",
		"name2",
		"company",
		"street",
		"postalCode",
		"city",
		"country",
		"mail",
		"phone",
		"mobile",
		"fax",
		"recordTimestamp",
		"region" 
	})
public class Contact extends ReadWriteLockObject {

		// Stores a ContactTypes number; ContactTypes.get maps it back and returns null for unknown
		// numbers.
		@ObjectPropertyChange
		public int contactType;

		// Identifies the record in change lookups and list searches, but is not itself a tracked
		// property.
		public String contactId;

		
		/**
		 * Contact Number
		 */
		@ObjectPropertyChange
		public String contactNo = "";
		@ObjectPropertyChange

		public String title = "";
		
		@ObjectPropertyChange

		public String name1 = "";

		@ObjectPropertyChange

		public String name2 = "";

		@ObjectPropertyChange
		public String company = "";

		@ObjectPropertyChange
		public String street = "";

		@ObjectPropertyChange
		public String postalCode = "";

		@ObjectPropertyChange
		public String city = "";

		@ObjectPropertyChange
		public String country = "";

		@ObjectPropertyChange
		public String mail = "";

		@ObjectPropertyChange
		public String phone = "";

		@ObjectPropertyChange
		public String mobile = "";

		@ObjectPropertyChange
		public String fax = "";

		@ObjectPropertyChange
		public String region = "";
		
		/**
		 * time of the last modification
		 */
		@XmlJavaTypeAdapter(value = TimestampAdapter.class)
		public Timestamp recordTimestamp;

		// Copies twelve text fields from source. Title, region, contactType and contactId stay
		// unchanged, and recordTimestamp becomes the current time instead of the source's value.
		public void fillFrom(Contact source) throws InterruptedException {
			this.contactNo = source.contactNo;
			this.company = source.company;
			this.name1 = source.name1;
			this.name2 = source.name2;
			this.city = source.city;
			this.country = source.country;
			this.street = source.street;
			this.postalCode = source.postalCode;
			this.phone = source.phone;
			this.fax = source.fax;
			this.mail = source.mail;
			this.mobile = source.mobile;
			updateTimestamp();
		}

		// Trims the same twelve fields that fillFrom copies, and each of them must be non-null.
		// The timestamp is bumped even when nothing changed.
		public void trimStrings() throws InterruptedException {
			this.contactNo = this.contactNo.trim();
			this.company = this.company.trim();
			this.name1 = this.name1.trim();
			this.name2 = this.name2.trim();
			this.city = this.city.trim();
			this.country = this.country.trim();
			this.street = this.street.trim();
			this.postalCode = this.postalCode.trim();
			this.phone = this.phone.trim();
			this.fax = this.fax.trim();
			this.mail = this.mail.trim();			
			this.mobile = this.mobile.trim();
			updateTimestamp();
		}

		// Exposed in JSON. For example, company Shop, name1 Ann and name2 Lee give Shop, Ann Lee.
		// With only company set, "Shop, " trims to "Shop,", and replace then removes every comma
		// present. The result then goes through the thread's REST localizer.
		@JsonProperty
		public String fqName() {
			String result = "";

			if (!StringUtils.isNullOrEmpty(company))
				result += company + ", ";

			if (!StringUtils.isNullOrEmpty(name1))
				result += name1;

			if (!StringUtils.isNullOrEmpty(name2))
				result += " " + name2;

			result = result.trim();
			if (result.endsWith(","))
				result = result.replace(",", "");

			result = result.trim();
			result = ThreadLocalizer.getRestLocalizer().translateDefaults(result);

			return result.trim();
		}

		// Like fqName but without the company: name1 and name2 are joined by one space, so name2
		// alone gets no leading blank, and the result is then localized.
		@JsonProperty
		public String fqName1() {
			String result = "";

			if (!StringUtils.isNullOrEmpty(name1))
				result += name1;

			if (!StringUtils.isNullOrEmpty(name2)) {
				if (!result.isEmpty())
					result += " ";
				result += name2;
			}

			result = result.trim();
			if (result.endsWith(","))
				result = result.replace(",", "");

			result = result.trim();
			result = ThreadLocalizer.getRestLocalizer().translateDefaults(result);
			return result.trim();
		}

		// Joins company, title, name1 and name2 in that order without localization, for example
		// Shop, Dr. Ann Lee.
		public String fqName2() {
			String result = "";

			if (!StringUtils.isNullOrEmpty(company))
				result += company + ", ";

			if (!StringUtils.isNullOrEmpty(title))
				result += title + " ";

			if (!StringUtils.isNullOrEmpty(name1))
				result += name1 + " ";

			if (!StringUtils.isNullOrEmpty(name2))
				result += name2;

			result = result.trim();
			if (result.endsWith(","))
				result = result.replace(",", "");
			return result.trim();
		}

		// Same as fqName2 with the phone appended after a comma, for example Shop, Dr. Ann Lee,
		// 555.
		public String fqName3() {
			String result = "";
			
			if (!StringUtils.isNullOrEmpty(company))
				result += company + ", ";

			if (!StringUtils.isNullOrEmpty(title))
				result += title + " ";

			if (!StringUtils.isNullOrEmpty(name1))
				result += name1 + " ";

			if (!StringUtils.isNullOrEmpty(name2))
				result += name2;

			if (!StringUtils.isNullOrEmpty(phone))
				result += ", " + phone;

			result = result.trim();
			if (result.endsWith(","))
				result = result.replace(",", "");
			return result.trim();
		}
		
		// First address line made of company, title and name1, with name2 left out. For example,
		// Shop, Dr. and Ann give "Shop, Dr. Ann", and trimming before each append keeps single
		// spaces.
		public String getAddressPart1() {
			String result = "";

			if (!StringUtils.isNullOrEmpty(company))
				result += company + ",";

			if (!StringUtils.isNullOrEmpty(title))
				result = result.trim() + " " + title;

			if (!StringUtils.isNullOrEmpty(name1))
				result = result.trim() + " " + name1;

			return result.trim();
		}

		// Second address line. For example, street Main 1, postal code 12345, city Town and
		// country Land give "Main 1, 12345 Town, Land". Each step trims before appending, so a
		// missing part leaves no double spaces.
		public String getAddressPart2() {
			String result = "";

			if (!StringUtils.isNullOrEmpty(street))
				result += street + ",";

			if (!StringUtils.isNullOrEmpty(postalCode))
				result = result.trim() + " " + postalCode;

			if (!StringUtils.isNullOrEmpty(city))
				result = result.trim() + (" " + city + ",");

			if (!StringUtils.isNullOrEmpty(country))
				result = result.trim() + " " + country;


			return result.trim();
		}
		
		// Exposed in JSON; it falls back to "unknown" when contactType has no matching
		// ContactTypes value.
		@JsonProperty
		public String contactTypeDesc() {
			if (ContactTypes.get(contactType)!=null)
				return ContactTypes.get(contactType).getDisplayValue();
			return "unknown";
		}

		public void updateContactId(String contactId) {
			this.contactId = contactId;
		}

		// Returns the id prefixed with a colon and a space.
		public String getLogId() {
			return ": " + contactId;
		}

		public void setTypeDefaults(ContactTypes contactType) {
			this.contactType = contactType.getValue();
		}

		// Re-applies the current contactType through ContactTypes.get, which stores back the same
		// number.
		public void setTypeDefaults() {
			this.setTypeDefaults(ContactTypes.get(contactType));
		}

		public void updateTimestamp() throws InterruptedException 	{		this.recordTimestamp = new Timestamp(new Date().getTime()); }
		
		// Only moves recordTimestamp forward, replacing it when it is older than the argument.
		// recordTimestamp must already be set.
		public void updateMaxTimestamp(Timestamp timestamp) { if (this.recordTimestamp.before(timestamp)) this.recordTimestamp = timestamp;   }

		// Same decision order as the config version, but the server change lookup uses this
		// contact's id. A record without its own timestamp is sent only when it is new or the
		// client has no timestamp.
		public boolean needsSync(boolean isNew, ObjectChangesList onServer, Timestamp timestampOnClient) throws InterruptedException {

			if(isNew)
				return true;
			
			if (timestampOnClient==null)
				return true;
			
			if (recordTimestamp == null)
				return false;
			
			if (recordTimestamp.compareTo(timestampOnClient)>0)
	        	return true;	
			
			String typeName = getClass().getSimpleName();
			if (onServer.hasChange(contactId, typeName))
				return true;
			
			return false;
		}
		
		// Passes contactId, the server copy and this object, in that order, to
		// ObjectChangesList.buildChangesList, tagged with changeUserId.
		public ObjectChangesList buildChangesList(Contact objectOnServer, String changeUserId) throws NoSuchFieldException, SecurityException, IllegalAccessException {
			return ObjectChangesList.buildChangesList(contactId, objectOnServer, this, changeUserId);
		}

		// Returns false without any work when the server copy is null. Otherwise it merges the
		// newest local changes, looked up by the server copy's id, with the newest server changes,
		// looked up by this id.
		public boolean syncPropertyChanges(Contact objectOnServer, ObjectChangesList myChanges, ObjectChangesList changesOnServer)
				throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException, InterruptedException {
			boolean result = false;
			if (objectOnServer == null)
				return result;
			String typeName = objectOnServer.getClass().getSimpleName();
			result |= ObjectChangesList.syncPropertyChanges(objectOnServer,
					myChanges.getMaxChanges(objectOnServer.contactId, typeName), this,
					changesOnServer.getMaxChanges(contactId, typeName));
			
			return result;
		}

		// Removes the Unicode line separator from the text fields and region, leaves title
		// untouched, and returns this for chaining. replaceAll treats the character as a regex
		// that matches it literally, and every field must be non-null.
		public Contact cleanCrapChars() {
			String crap = "\u2028"; // Unicode line separator
			this.contactNo = this.contactNo.replaceAll(crap, "");
			this.company = this.company.replaceAll(crap, "");
			this.name1 = this.name1.replaceAll(crap, "");
			this.name2 = this.name2.replaceAll(crap, "");
			this.city = this.city.replaceAll(crap, "");
			this.country = this.country.replaceAll(crap, "");
			this.postalCode = this.postalCode.replaceAll(crap, "");
			this.country = this.country.replaceAll(crap, "");
			this.street = this.street.replaceAll(crap, "");
			this.phone = this.phone.replaceAll(crap, "");
			this.fax = this.fax.replaceAll(crap, "");
			this.mail = this.mail.replaceAll(crap, "");
			this.mobile = this.mobile.replaceAll(crap, "");
			this.region = this.region.replaceAll(crap, "");
			return this;
				
		}


	}
