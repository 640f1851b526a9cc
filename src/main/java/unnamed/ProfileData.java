package unnamed;

public final class ProfileData
{
	public String nickname, status, company, industry, phone;
	public char genderCode, typeCode;
	public String email, website, address, city, country, zipCode;

	public ProfileData() {};
	/**
	 * Copies every field. Strings are immutable, so sharing them does not link the two copies.
	 */
	public ProfileData(ProfileData another)
	{
		nickname = another.nickname;
		status = another.status;
		company = another.company;
		industry = another.industry;
		phone = another.phone;
		genderCode = another.genderCode;
		email = another.email;
		typeCode = another.typeCode;
		website = another.website;
		address = another.address;
		city = another.city;
		country = another.country;
		zipCode = another.zipCode;
	}
}
