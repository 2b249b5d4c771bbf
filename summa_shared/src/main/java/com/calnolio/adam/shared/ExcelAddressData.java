/*
 * Holds the rows of a company spreadsheet import as plain serializable objects under one parent
 * object ID. Each company carries its address, figures, check data and up to two contact persons.
 * The importer fills a Company through its setters and adds it with addCompany. Consumers then
 * read the list in insertion order. Person equality rests only on first and last name, ignoring
 * case, so two rows naming the same contact compare equal.
 */
package com.calnolio.adam.shared;

import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.ZipCodeNumber;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ln.base_data.time.point.UTC;
import ln.base_util.StringUtil;

import org.jetbrains.annotations.NotNull;

/**
 * data transfer object model for company excel import
 */
public class ExcelAddressData implements Serializable {
    /**
     * Filled only by addCompany; the list keeps insertion order and duplicates.
     */
    private List<Company> companies;
	private long parentOID;

	/**
	 * The parent ID is fixed here and has no setter; the company list starts empty.
	 */
	public ExcelAddressData(long parentOID) {
		this.parentOID = parentOID;
		companies = new ArrayList<>();
    }

    public void addCompany(Company company){
        companies.add(company);
    }

    /**
     * Returns the internal list itself, not a copy, so changes made by the caller show up in this
     * object.
     */
    public List<Company> getCompanyList(){
        return companies;
    }

	public long getParentOID() {
		return parentOID;
	}

	/**
	 * Mutable holder for one company row; every field except lastCheck starts as null until its
	 * setter runs.
	 */
	public static class Company implements Serializable {
        private String firmName;
        private String street;
        private String city;
        private String country;
        private ZipCodeNumber zip;
        private String phone;
        private String purpose;
        private String webSite;
        private FormattedNumber sales;
        private FormattedNumber employees;
        private String checkedBy;
        /**
         * Starts as UTC.NIL so getLastCheck has a non-null value even if setLastCheck is never
         * called.
         */
        private UTC lastCheck = UTC.NIL;
        private FormattedNumber subsidiaries;
        private String description;
        private String flag1;
        private String flag2;
        private String email;
        private String contactVia;

        /**
         * Stay null when the row names no contact person; callers of getPerson1 and getPerson2
         * must allow for that.
         */
        private Person person1 = null;
        private Person person2 = null;

		/**
		 * no setter method available, use setFirmName
		 */
    	public String getFirmName() { return firmName; }
		public String getStreet() { return street; }
		public String getCity() { return city; }
		public String getEmail() { return email; }

		public void setEmail(String email) {
			this.email = email;
		}

		public String getContactVia() { return contactVia; }

		public void setContactVia(String contactVia) {
			this.contactVia = contactVia;
		}

		public String getCountry() { return country; }
		public ZipCodeNumber getZip() { return zip; }
		public String getPhone() { return phone; }
		public String getPurpose() { return purpose; }
		public String getWebSite() { return webSite; }
		public FormattedNumber getSales() { return sales; }
		public FormattedNumber getEmployees() { return employees; }
		public String getCheckedBy() { return checkedBy; }
		@NotNull
		public UTC getLastCheck() { return lastCheck; }
		public String getFlag1() { return flag1; }
		public String getFlag2() { return flag2; }
		public FormattedNumber getSubsidiaries() { return subsidiaries; }
		public String getDescription() { return description; }
		public Person getPerson1() { return person1; }
		public Person getPerson2() { return person2; }

		/**
		 * Joins the optional addition to the name with one space, e.g. "Acme" and "Trading" give
		 * "Acme Trading"; a null addition stores the name unchanged.
		 */
		public void setFirmName(String firmName, String addition) {
			this.firmName = firmName;
			if(addition != null)
				this.firmName += " " + addition;
		}
		public void setStreet(String street) { this.street = street; }
		public void setCity(String city) { this.city = city; }
		public void setCountry(String country) { this.country = country; }
		public void setZip(ZipCodeNumber zip) { this.zip = zip; }
		public void setPhone(String phone) { this.phone = phone; }
		public void setPurpose(String purpose) { this.purpose = purpose; }
		public void setWebSite(String webSite) { this.webSite = webSite; }
		public void setSales(FormattedNumber sales) { this.sales = sales; }
		public void setEmployees(FormattedNumber employees) { this.employees = employees; }
		public void setCheckedBy(String checkedBy) { this.checkedBy = checkedBy; }
		public void setLastCheck(@NotNull UTC lastCheck) { this.lastCheck = lastCheck; }
		public void setFlag1(String flag1) { this.flag1 = flag1; }
		public void setFlag2(String flag2) { this.flag2 = flag2; }
		public void setSubsidiaries(FormattedNumber subsidiaries) { this.subsidiaries = subsidiaries; }
		/**
		 * Turns null into an empty string, so after this call getDescription is never null; before
		 * any call it is still null.
		 */
		public void setDescription(String description) { this.description = description == null ? "" : description; }

		public void setPerson1(Person person) { this.person1 = person; }
		public void setPerson2(Person person) { this.person2 = person; }

    }

    /**
     * Contains info for a contact person
     */
    public static class Person implements Serializable {
        private String firstName;
        private String lastName;
        private String title;
        private String gender;
        private String position;

        /**
         * Compares only last and first name, ignoring case, with the last name checked first;
         * title, gender and position play no part.
         */
        @Override
        public boolean equals(Object obj) {
            if(!(obj instanceof Person))
                return false;

            if(obj == this)
                return true;

            Person person2 = (Person)obj;

            if(!StringUtil.equalsIgnoreCase(lastName, person2.getLastName()))
                return false;

            if(!StringUtil.equalsIgnoreCase(firstName, person2.getFirstName()))
                return false;

            return true;
        }

        /**
         * Lowercases both names before hashing so names that differ only in case hash alike, in
         * line with equals; a null name adds 0, e.g. first name "Anna" with no last name gives 31
         * times the hash of "anna".
         */
        @Override
        public int hashCode() {
            return 31 * (firstName != null ? firstName.toLowerCase().hashCode() : 0)
                   + (lastName != null ? lastName.toLowerCase().hashCode() : 0);
        }

    	public String getFirstName() { return firstName; }
		public String getLastName() { return lastName; }
		public String getTitle() { return title; }
		public String getGender() { return gender; }
		public String getPosition() { return position; }

        public void setFirstName(String firstName) { this.firstName = firstName; }
        public void setLastName(String lastName) { this.lastName = lastName; }
        public void setTitle(String title) { this.title = title; }
        public void setGender(String gender) { this.gender = gender; }
        public void setPosition(String position) { this.position = position; }
    }
}
